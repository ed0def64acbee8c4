package com.lanberen.siga.util;

/**
 * Codes of the location events and of the driving rules.
 */
public class EnumUtil {

    /**
     * Type of a location event; the value is the event's type text, stored and sent as is.
     */
    public enum EventType {
        POSITION("position"),
        MESSAGE("message"),
        VIOLATION("violation");

        private final String valor;

        EventType(String valor) {
            this.valor = valor;
        }

        public String getValor() {
            return valor;
        }
    }

    /**
     * Driving rules. The value is the rule code sent with a violation and also the id of the
     * rule's notification (ids 1 and 2 belong to the location service).
     */
    public enum Rule {
        MAX_SPEED_EXCEEDED(3),
        MAX_SPEED_EXCEEDED_MORE_THAN_30s(4),
        NO_SIGNAL_GPS(5),
        EXCEED_HOURS_SERVICE(6);

        private final int valor;

        Rule(int valor) {
            this.valor = valor;
        }

        public int getValor() {
            return valor;
        }
    }
}
