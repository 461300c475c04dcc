package com.dorbevan.aicar.obd.data;

/**
 * OBD trouble codes by system. A standard code starts with its system letter: P powertrain,
 * B body, C chassis, U network (circuit), e.g. "P0301".
 */
public class AIObdErrorData {

    public enum ErrType {
        PowerSystem("动力系统"),
        CarBody("车身"),
        Chassis("底盘"),
        Circuit("电路");

        private final String value;

        ErrType(String value) {
            this.value = value;
        }

        /**
         * The system's name as it is spoken and shown.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * The system of a trouble code, or null for an empty code or an unknown letter.
     */
    public static ErrType parserErrType(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim();
        if (c.isEmpty()) {
            return null;
        }
        switch (Character.toUpperCase(c.charAt(0))) {
            case 'P':
                return ErrType.PowerSystem;
            case 'B':
                return ErrType.CarBody;
            case 'C':
                return ErrType.Chassis;
            case 'U':
                return ErrType.Circuit;
            default:
                return null;
        }
    }
}
