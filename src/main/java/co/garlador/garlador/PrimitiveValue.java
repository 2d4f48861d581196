/*
 * Wraps one JSON primitive and converts between forms on read: strings can be read as numbers or
 * booleans by parsing, and numbers or booleans can be read as strings. Equality and hashing
 * compare numbers by value, with integral types compared as long and other numbers as double, so
 * wrapped Integer 5 and Long 5 are equal.
 */
package co.garlador.garlador;

import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigInteger;

// Value that holds a number, a boolean or a string. Characters are stored as strings.
public final class PrimitiveValue extends JsonValue {
    /**
     * Matched against the runtime class of the stored object, which is always a boxed type.
     */
    private static final Class<?>[] supportedTypes = {int.class, long.class, short.class, float.class, double.class,
                                                        byte.class, boolean.class, char.class, Integer.class,
                                                        Long.class, Short.class, Float.class, Double.class, Byte.class,
                                                        Boolean.class, Character.class};
    private Object value;

    public PrimitiveValue(Boolean bool) {
        setValue(bool);
    }

    public PrimitiveValue(Number number) {
        setValue(number);
    }

    public PrimitiveValue(String string) {
        setValue(string);
    }

    PrimitiveValue(Object primitive) {
        setValue(primitive);
    }

    /**
     * Any Number, String or Boolean is accepted; null reaches isSimpleType and fails at getClass
     * with a NullPointerException.
     */
    void setValue(Object primitive) {
        if (primitive instanceof Character) {
            // characters are stored as strings
            value = String.valueOf((Character) primitive);
        } else {
            Preconditions.checkArgument(primitive instanceof Number || isSimpleType(primitive));
            value = primitive;
        }
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    @Override
    Boolean asBooleanObject() {
        return (Boolean) value;
    }

    @Override
    public boolean asBoolean() {
        // A non-boolean value is parsed from its string form: "TRUE" gives true, while the number
        // 1 becomes "1" and gives false.
        if (isBoolean()) {
            return asBooleanObject();
        } else {
            return Boolean.parseBoolean(getString());
        }
    }

    public boolean isNumber() {
        return value instanceof Number;
    }

    @Override
    public Number getNumber() {
        // A string value is wrapped in LazilyParsedNumber so numeric callers can still read it.
        return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
    }

    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public String getString() {
        if (isNumber()) {
            // A number becomes its own toString, e.g. Double 1.0 gives "1.0".
            return getNumber().toString();
        } else if (isBoolean()) {
            return asBooleanObject().toString();
        }
        return (String) value;
    }

    @Override
    public double getDouble() {
        return isNumber() ? getNumber().doubleValue() : Double.parseDouble(getString());
    }

    @Override
    public long getLong() {
        return isNumber() ? getNumber().longValue() : Long.parseLong(getString());
    }

    @Override
    public int getInt() {
        // A string is parsed, so "12.5" makes getInt throw NumberFormatException while getDouble
        // returns 12.5; a Boolean fails the same way.
        return isNumber() ? getNumber().intValue() : Integer.parseInt(getString());
    }

    private static boolean isSimpleType(Object o) {
        if (o instanceof String) {
            return true;
        }

        Class<?> classOfPrimitive = o.getClass();
        for (Class<?> standardPrimitive : supportedTypes) {
            if (standardPrimitive.isAssignableFrom(classOfPrimitive)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 31;
        }

        // Integral values hash by their long value, so Integer 5 and Long 5, which compare equal,
        // share a hash.
        if (isIntegral(this)) {
            long value = getNumber().longValue();
            return (int) (value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(getNumber().doubleValue());
            return (int) (value ^ (value >>> 32));
        }
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        PrimitiveValue other = (PrimitiveValue) obj;
        if (value == null) {
            return other.value == null;
        }

        if (isIntegral(this) && isIntegral(other)) {
            return getNumber().longValue() == other.getNumber().longValue();
        }
        if (value instanceof Number && other.value instanceof Number) {
            double thisDouble = getNumber().doubleValue();
            double otherDouble = other.getNumber().doubleValue();
            // Two NaN values count as equal here, unlike with ==.
            return thisDouble == otherDouble || (Double.isNaN(thisDouble) && Double.isNaN(otherDouble));
        }

        // Strings and booleans compare by their own equals, so the string "5" never equals the
        // number 5.
        return value.equals(other.value);
    }

    // Integral means byte, short, int, long or BigInteger.
    private static boolean isIntegral(PrimitiveValue prim) {
        // A string read through getNumber is not integral, since the stored value is a String.
        if (prim.value instanceof Number) {
            Number num = (Number) prim.value;
            return num instanceof BigInteger || num instanceof Long || num instanceof Integer || num instanceof Short
                    || num instanceof Byte;
        }
        return false;
    }
}
