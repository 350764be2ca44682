package pl.przelewy24.p24lib.transfer.direct;

import java.io.Serializable;

/**
 * Stand-in for the Przelewy24 library (no registry serves it): a transaction's parameters, as the
 * payment screen takes them.
 */
public class TransactionParams implements Serializable {

    public int merchantId;
    public String crc;
    public String sessionId;
    public int amount;
    public String currency;
    public String description;
    public String email;
    public String country;
    public String language;
    public String urlStatus;
    /** 0: the payer chooses the method. */
    public int method;

    public static class Builder {
        private final TransactionParams params = new TransactionParams();

        public Builder merchantId(int merchantId) {
            params.merchantId = merchantId;
            return this;
        }

        public Builder crc(String crc) {
            params.crc = crc;
            return this;
        }

        public Builder sessionId(String sessionId) {
            params.sessionId = sessionId;
            return this;
        }

        public Builder amount(int amount) {
            params.amount = amount;
            return this;
        }

        public Builder currency(String currency) {
            params.currency = currency;
            return this;
        }

        public Builder description(String description) {
            params.description = description;
            return this;
        }

        public Builder email(String email) {
            params.email = email;
            return this;
        }

        public Builder country(String country) {
            params.country = country;
            return this;
        }

        public Builder language(String language) {
            params.language = language;
            return this;
        }

        public Builder urlStatus(String urlStatus) {
            params.urlStatus = urlStatus;
            return this;
        }

        public Builder method(int method) {
            params.method = method;
            return this;
        }

        public TransactionParams build() {
            return params;
        }
    }
}
