/*
 * Two serialization modes, DEFAULT and STRING, whose constant bodies are empty.
 */
package co.garlador.garlador;

public enum SerializationMode {
    DEFAULT {},

    STRING {}
}
