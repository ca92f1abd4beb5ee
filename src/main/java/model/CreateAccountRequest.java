/*
 * Holds one account sign-up request as public mutable fields. The constructor copies each of its
 * fourteen arguments into the field of the same name, with no checks or defaults, so a null string
 * or a null services list stays null.
 */
package model;

import java.util.List;
import java.util.Map;

/**
 * JSON request of /sso/api/account (account sign-up), field for field as SsoClient fills it.
 */
public class CreateAccountRequest {
    public String firstName;
    public String lastName;
    public String emailAddress;
    public String password;
    public String countryCode;
    public String recaptchaResponse;
    public String middleName;
    public String language;
    public String phone;
    public String birthDate;
    /**
     * Each list entry is its own map from a string key to an integer value.
     */
    public List<Map<String, Integer>> services;
    /**
     * Both flags are primitives, so unlike the string fields they always carry true or false and
     * are never null.
     */
    public boolean marketingOptIn;
    public boolean acceptedTerms;
    public String referral;

    public CreateAccountRequest(String firstName, String lastName, String emailAddress, String password,
                                String countryCode, String recaptchaResponse, String middleName, String language,
                                String phone, String birthDate, List<Map<String, Integer>> services,
                                boolean marketingOptIn, boolean acceptedTerms, String referral) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.password = password;
        this.countryCode = countryCode;
        this.recaptchaResponse = recaptchaResponse;
        this.middleName = middleName;
        this.language = language;
        this.phone = phone;
        this.birthDate = birthDate;
        this.services = services;
        this.marketingOptIn = marketingOptIn;
        this.acceptedTerms = acceptedTerms;
        this.referral = referral;
    }
}
