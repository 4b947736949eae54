package cz.dorvezo.forms.condition;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.libsoftphone.internal.OemSupportLevel;

import helpers.JsonValues;

public class OemCallIntegrationCondition extends Condition {
    public static final String SUPPORTED = "supported";
    public static final String UNSUPPORTED = "unsupported";
    public static final String CONFIRMATION = "confirmation";

    /**
     * Stays 0, the "supported" code, when aJson is null or the support attribute is missing or
     * unrecognised.
     */
    private int mOemSupport;

    public OemCallIntegrationCondition(Json.Dict aJson) {
        super(aJson);
        if (aJson != null) {
            // These codes are compared directly with OemSupportLevel.getCurrent(), so they must
            // match its values.
            switch (JsonValues.asString(aJson.get(Attributes.SUPPORT), "")) {
                case SUPPORTED:
                    mOemSupport = 0;
                    break;
                case UNSUPPORTED:
                    mOemSupport = 1;
                    break;
                case CONFIRMATION:
                    mOemSupport = 2;
                    break;
            }
        }
    }

    @Override
    public void bind(Item item) {}

    @Override
    protected boolean evaluate() {
        // Read fresh on every evaluation; nothing is cached.
        return OemSupportLevel.getCurrent() == mOemSupport;
    }

    public static class Attributes extends Condition.Attributes {
        public static final String SUPPORT = "support";
    }
}
