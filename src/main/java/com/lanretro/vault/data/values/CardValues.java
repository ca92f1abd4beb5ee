/*
 * Holds one saved card entry together with the card holder's name, birth date, contact and address
 * details. Callers can only create it through the nested Builder, because the constructor is
 * private. Builder starts every field at a default, and each setter overwrites one field and
 * returns the same Builder so calls can be chained. build() then copies the Builder's current
 * fields into a new CardValues, which exposes them through getters and has no setters.
 */
package com.lanretro.vault.data.values;

import java.util.Date;

public class CardValues {

    /**
     * Collects values before a CardValues exists; several can be built from one Builder, and later
     * setter calls do not change objects already built.
     */
    public static class Builder {
        private String address;
        private String address2;
        private String cardExpirationDate;
        private String cardHolderName;
        private String cardNumber;
        private String cardSecurityCode;
        private String cardType;
        private String city;
        private String country;
        private Date dateOfBirth;
        private String email;
        private String firstName;
        private String fullName;
        private String gender;
        private String homePhone;
        private String lastName;
        private String middleName;
        private String mobilePhone;
        private String phone;
        private String postalCode;
        private String state;
        private String title;
        private String workPhone;
        private boolean passwordProtect;
        private String cardNickname;

        /**
         * Every String starts as "" rather than null, so getters return "" for any field never
         * set. Setters do not check their argument, so passing null still stores null.
         */
        public Builder() {
            cardNickname = "";
            country = "";
            title = "";
            firstName = "";
            lastName = "";
            middleName = "";
            fullName = "";
            // An unset date of birth is the moment this Builder was created, not null.
            dateOfBirth = new Date();
            gender = "";
            // Card entries are not password protected unless passwordProtect(true) is called.
            passwordProtect = false;
            email = "";
            address = "";
            address2 = "";
            city = "";
            state = "";
            postalCode = "";
            phone = "";
            homePhone = "";
            workPhone = "";
            mobilePhone = "";
            cardType = "";
            cardExpirationDate = "";
            cardNumber = "";
            cardSecurityCode = "";
            cardHolderName = "";
        }

        public Builder address(final String address) {
            this.address = address;
            return this;
        }

        /**
         * Writes the second address line; the parameter name differs from the field it sets.
         */
        public Builder address2(final String address) {
            address2 = address;
            return this;
        }

        /**
         * Each call returns a new object. String fields hold immutable values, but the Date field
         * holds the same Date instance as the Builder, so mutating one affects the other.
         */
        public CardValues build() {
            return new CardValues(this);
        }

        public Builder cardExpirationDate(final String cardExpirationDate) {
            this.cardExpirationDate = cardExpirationDate;
            return this;
        }

        public Builder cardHolderName(final String cardHolderName) {
            this.cardHolderName = cardHolderName;
            return this;
        }

        public Builder cardNumber(final String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public Builder cardSecurityCode(final String cardSecurityCode) {
            this.cardSecurityCode = cardSecurityCode;
            return this;
        }

        public Builder cardType(final String cardType) {
            this.cardType = cardType;
            return this;
        }

        public Builder city(final String city) {
            this.city = city;
            return this;
        }

        public Builder country(final String country) {
            this.country = country;
            return this;
        }

        public Builder dateOfBirth(final Date dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
            return this;
        }

        public Builder email(final String email) {
            this.email = email;
            return this;
        }

        public Builder firstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder fullName(final String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder gender(final String gender) {
            this.gender = gender;
            return this;
        }

        public Builder lastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder middleName(final String middleName) {
            this.middleName = middleName;
            return this;
        }

        /**
         * Sets the field read back by getCardNickname, despite the different method name.
         */
        public Builder nickName(final String cardNickname) {
            this.cardNickname = cardNickname;
            return this;
        }

        public Builder passwordProtect(final boolean passwordProtect) {
            this.passwordProtect = passwordProtect;
            return this;
        }

        public Builder phone(final String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * The phone setters put the kind of phone after the word phone, while the fields and
         * getters put it first, for example phoneHome sets homePhone, read by getHomePhone.
         */
        public Builder phoneHome(final String homePhone) {
            this.homePhone = homePhone;
            return this;
        }

        public Builder phoneMobile(final String mobilePhone) {
            this.mobilePhone = mobilePhone;
            return this;
        }

        public Builder phoneWork(final String workPhone) {
            this.workPhone = workPhone;
            return this;
        }

        public Builder postalCode(final String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public Builder state(final String state) {
            this.state = state;
            return this;
        }

        public Builder title(final String title) {
            this.title = title;
            return this;
        }
    }

    private String address;
    private String address2;
    private String cardExpirationDate;
    private String cardHolderName;
    private String cardNickname;
    private String cardNumber;
    private String cardSecurityCode;
    private String cardType;
    private String city;

    private String country;
    private Date dateOfBirth;
    private String email;
    private String firstName;
    private String fullName;
    private String gender;
    private String homePhone;
    private String lastName;
    private String middleName;
    private String mobilePhone;
    private boolean passwordProtect;
    private String phone;
    private String postalCode;
    private String state;
    private String title;
    private String workPhone;

    /**
     * Copies field by field from the Builder. A field added to Builder must also be copied here,
     * or it keeps Java's default of null or false.
     */
    private CardValues(Builder builder) {
        cardNickname = builder.cardNickname;
        country = builder.country;
        title = builder.title;
        firstName = builder.firstName;
        lastName = builder.lastName;
        middleName = builder.middleName;
        fullName = builder.fullName;
        dateOfBirth = builder.dateOfBirth;
        gender = builder.gender;
        passwordProtect = builder.passwordProtect;
        email = builder.email;
        address = builder.address;
        address2 = builder.address2;
        city = builder.city;
        state = builder.state;
        postalCode = builder.postalCode;
        phone = builder.phone;
        homePhone = builder.homePhone;
        workPhone = builder.workPhone;
        mobilePhone = builder.mobilePhone;
        cardType = builder.cardType;
        cardExpirationDate = builder.cardExpirationDate;
        cardNumber = builder.cardNumber;
        cardSecurityCode = builder.cardSecurityCode;
        cardHolderName = builder.cardHolderName;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    /**
     * Returns the card holder name set through cardHolderName; the getter has the extra "CCard"
     * prefix, like the two getters below it.
     */
    public String getCCardHolderName() {
        return cardHolderName;
    }

    public String getCCardNumber() {
        return cardNumber;
    }

    public String getCCardSecurityCode() {
        return cardSecurityCode;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGender() {
        return gender;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getState() {
        return state;
    }

    public String getWorkPhone() {
        return workPhone;
    }
}
