package inform.agent.mtd.request;

import inform.adt.InformException;

/**
 * The licence check. No licence can be validated by this program, so every licence is refused.
 */
public final class ValidateLicense {

    private ValidateLicense() {
    }

    /**
     * @return the licensed count of the feature; never returns, as no licence is accepted
     */
    public static int validate(int feature, String licence) {
        throw new InformException("licence not accepted (feature " + feature + ")");
    }
}
