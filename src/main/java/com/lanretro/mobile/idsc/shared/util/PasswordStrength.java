/*
 * Rates passwords and checks them against a hint and a username. getPasswordStrength passes the
 * plain text to a shared Zxcvbn estimator, appends its warning to the caller's builder and maps
 * the guess count to one of five categories. getPwHIntMatchCategory reports whether the password
 * or hint is empty, or whether any four-character run of the hint appears in the password.
 * isMatchingNAusername checks whether the password contains the part of the username before "@".
 */
package com.lanretro.mobile.idsc.shared.util;

import com.nulabinc.zxcvbn.Feedback;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

public class PasswordStrength {
    public enum PwStrengthCategory {
        VERY_WEAK,
        WEAK,
        MEDIUM,
        STRONG,
        VERY_STRONG;

        /**
         * Returns a new array in declaration order on each call, so callers may change it freely.
         */
        public static PwStrengthCategory[] all() {

            PwStrengthCategory[] list = {
                    PwStrengthCategory.VERY_WEAK,
                    PwStrengthCategory.WEAK,
                    PwStrengthCategory.MEDIUM,
                    PwStrengthCategory.STRONG,
                    PwStrengthCategory.VERY_STRONG,
            };
            return list;
        }
    }

    public enum PwHintMatchCategory {
        HINT_IS_EMPTY,
        HINT_CONTAINS_PW,
        HINT_MATCH_ALL_RULES;

        public static PwHintMatchCategory[] all() {

            PwHintMatchCategory[] list = {
                    PwHintMatchCategory.HINT_IS_EMPTY,
                    PwHintMatchCategory.HINT_CONTAINS_PW,
                    PwHintMatchCategory.HINT_MATCH_ALL_RULES,
            };
            return list;
        }
    }

    public PasswordStrength() {}

    /**
     * One estimator shared by all static calls.
     */
    public static final Zxcvbn zxcvbn = new Zxcvbn();

    /**
     * Estimates how strong the password is and appends the estimator's warning, if any, to sb.
     * @param password
     * @param sb
     * @return the strength category of the password
     */
    public static PwStrengthCategory getPasswordStrength(SecureString password, StringBuilder sb) {


        // toString decodes the SecureString into an ordinary String for the estimator.
        final Strength strengthMeter = zxcvbn.measure(password.toString());
        final Feedback feedback = strengthMeter.getFeedback();

        if (feedback != null) {
            sb.append(feedback.getWarning());
        }

        return categorize(strengthMeter.getGuesses());
    }

    /**
     * The limits are exclusive upper bounds. For example, 5e7 guesses is at least 1e6 and below
     * 1e8, so it is MEDIUM. NaN fails every comparison and stays VERY_WEAK.
     */
    public static PwStrengthCategory categorize(double guesses) {
        PwStrengthCategory result = PwStrengthCategory.VERY_WEAK;

        if (guesses < 1e3) {
            result = PwStrengthCategory.VERY_WEAK;
        } else if (guesses < 1e6) {
            result = PwStrengthCategory.WEAK;
        } else if (guesses < 1e8) {
            result = PwStrengthCategory.MEDIUM;
        } else if (guesses < 1e10) {
            result = PwStrengthCategory.STRONG;
        } else if (guesses >= 1e10) {
            result = PwStrengthCategory.VERY_STRONG;
        }

        return result;
    }

    public static PwHintMatchCategory getPwHIntMatchCategory (SecureString password, SecureString pwhint) {

        PwHintMatchCategory result = PwHintMatchCategory.HINT_MATCH_ALL_RULES;

        // Whitespace is stripped from the password but not from the hint. For example, the
        // password "Sun Shine" is compared as "sunshine".
        final String pw = password.toString().toLowerCase().replaceAll("\\s+","");
        if(pw.isEmpty() || pwhint.toString().toLowerCase().isEmpty()) {
            result = PwHintMatchCategory.HINT_IS_EMPTY;
        }
        else {
            // Each four-character window of the lowercased hint is looked up in the password. For
            // example, the hint "my shine" has the window "shin", which is found in "sunshine", so
            // the result is HINT_CONTAINS_PW. A hint shorter than four characters breaks at i = 0
            // and keeps HINT_MATCH_ALL_RULES.
            for(int i = 0; i < pwhint.toString().toLowerCase().length(); i++) {
                //Every 4 sequential characters in pw and pw hint are not same
                if(i + 4 <= pwhint.toString().toLowerCase().length()) {
                    int idx = pw.indexOf(pwhint.toString().toLowerCase().substring(i, i + 4));
                    //Reverse checking pwhint is not in pw
                    if (idx > -1){
                        result = PwHintMatchCategory.HINT_CONTAINS_PW;
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        return result;
    }

    public static boolean isMatchingNAusername (SecureString nausername, SecureString password) {
        boolean result = false;
        final String na = nausername.toString();
        //Get NA ID name from NA username
        int idx = na.indexOf("@");
        if (idx > -1) {
            String name_na = na.substring(0 ,idx);
            result = password.toString().toLowerCase().contains(name_na.toLowerCase());
        }
        return result;
    }
}
