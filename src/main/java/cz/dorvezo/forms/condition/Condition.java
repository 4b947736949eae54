package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * A condition of a form, read from its JSON description.
 */
public abstract class Condition {
    protected Condition(Json.Dict aJson) {
    }

    public abstract void bind(Item item);

    /** Whether the condition holds now. */
    protected abstract boolean evaluate();

    /** Names of the JSON attributes a condition reads. */
    public static class Attributes {
    }
}
