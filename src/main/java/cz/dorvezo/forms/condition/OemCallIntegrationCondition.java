/*
 * Condition that is true only when the device's current OEM call-integration level equals the
 * level named by the JSON "support" attribute. The constructor maps that string to an
 * OemSupportLevel constant once, evaluate compares it with OemSupportLevel.getCurrent() on every
 * check, and bind does nothing with the item.
 */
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
     * Stays OemSupportLevel.SUPPORTED when aJson is null or the support attribute is missing or
     * unrecognised.
     */
    private int mOemSupport;

    public OemCallIntegrationCondition(Json.Dict aJson) {
        super(aJson);
        if (aJson != null) {
            // Any string other than the three constants, including the fallback used for a missing
            // attribute, matches no case and leaves mOemSupport unchanged.
            switch (JsonValues.asString(aJson.get(Attributes.SUPPORT), "")) {
                case SUPPORTED:
                    mOemSupport = OemSupportLevel.SUPPORTED;
                    break;
                case UNSUPPORTED:
                    mOemSupport = OemSupportLevel.UNSUPPORTED;
                    break;
                case CONFIRMATION:
                    mOemSupport = OemSupportLevel.CONFIRMATION;
                    break;
            }
        }
    }

    @Override
    public void bind(Item item) {}

    @Override
    protected boolean evaluate() {
        return OemSupportLevel.getCurrent() == mOemSupport;
    }

    public static class Attributes extends Condition.Attributes {
        public static final String SUPPORT = "support";
    }
}
