package co.garlador.garlador;

/**
 * Base of the JSON values; each kind gives the conversions it supports.
 */
public abstract class JsonValue {
    abstract Boolean asBooleanObject();

    public abstract boolean asBoolean();

    public abstract Number getNumber();

    public abstract String getString();

    public abstract double getDouble();

    public abstract long getLong();

    public abstract int getInt();
}
