// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (its presence marks a Folia-capable server).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
