// Stand-in for Minecraft's ForgingScreenHandler (class_4861): slots 0 and 1 take the inputs, slot 2 is the output.
package net.minecraft;

public abstract class class_4861 extends class_1703 {
    protected final class_1277 field_22480 = new class_1277(2);
    protected final class_1277 field_22479 = new class_1277(1);

    protected class_4861(class_3917<?> type, int syncId) {
        super(type, syncId);
        method_7621(new class_1735(field_22480, 0));
        method_7621(new class_1735(field_22480, 1));
        method_7621(new class_1735(field_22479, 0));
    }

    public abstract void method_24928();
}
