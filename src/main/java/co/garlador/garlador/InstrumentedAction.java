package co.garlador.garlador;

import java.util.Map;

/**
 * One timed action of the debug data: a section, an event or a single timing, with the thread it
 * ran on and the fields recorded while it ran.
 */
class InstrumentedAction {
    final String action;
    final double timeTakenMs;
    final String thread;
    final Map<String, Object> extras;

    InstrumentedAction(String action, double timeTakenMs, String thread, Map<String, Object> extras) {
        this.action = action;
        this.timeTakenMs = timeTakenMs;
        this.thread = thread;
        this.extras = extras;
    }
}
