package se.fennevik.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ISINValidator {

    private static final String ISIN_REGEX_PATTERN = "^[A-Z]{2}[A-Z0-9]{9}[0-9]{1}$";

    /**
     * Validates a ISIN indicated as a String.
     *
     * An ISIN is an identification for financial instrument. The standard ISO 6166 defines ISIN as an
     * identifier code that uniquely identifies a security, devised as part of the International Organization for
     * Standardization's common financial language.
     *
     * Each security's ISIN shall consist of two alphabetic characters, which are the ISO 3166-1 alpha-2 code
     * for the issuer’s country, followed by nine alpha-numeric characters (the National Security Identifying
     * Number, NSIN, uniquely identifies a security) and one numerical check digit, as described in ISO 6166
     *
     * Verifies by validating length, the character pattern and finally calculating the check digit.
     *
     * @param isin The ISIN to validate.
     * @return authorised Boolean value indicating if ISIN is valid.
     */
    public static boolean validateISIN(String isin) {
        boolean authorised = false;

        // Is NULL or not of correct length?
        if ((isin != null) && isin.trim().length() == 12) {

            // Get all whitespaces out and convert
            // characters to upper case.
            isin = isin.trim().toUpperCase();

            // Check once again if correct length
            // especially important if isin contained
            // whitespaces.
            if (isin.length() != 12) {
                return false;
            }

            // Check if pattern matches your criteria
            Pattern pattern = Pattern.compile(ISIN_REGEX_PATTERN);
            Matcher matcher = pattern.matcher(isin);

            if (!matcher.matches()) {
                return false;
            }

            // create the number string
            StringBuilder digits = new StringBuilder();

            // Save ISIN checknumber for later validation purpose
            int checkValue = Integer.parseInt(isin.substring(isin.length() - 1));

            for (int i = 0; i < 11; i++) {
                char c = isin.charAt(i);

                if (c >= '0' && c <= '9') {
                    // Append numeric values
                    digits.append(c);
                }
                else if (c >= 'A' && c <= 'Z') {
                    // Add 10 because 'A' means 10, and so on...
                    digits.append(c - 'A' + 10);
                }
                else {
                    // Seems to be a letter which is not between A and Z?
                    // Something went wrong!
                    return false;
                }
            }

            // Reverse the digits; every other digit, starting with the first,
            // is then doubled (Luhn) and added to totalScore.
            digits.reverse();

            int totalScore = 0;

            for (int i = 1; i <= digits.length(); i++) {
                int tempScore = Integer.parseInt(digits.substring(i - 1, i));

                totalScore += tempScore;

                if (i % 2 == 1) {
                    totalScore += tempScore;

                    if (tempScore > 4) {
                        totalScore -= 9;
                    }
                }

            }

            int nextTen = (10 - totalScore % 10) % 10;

            if (nextTen == checkValue) {
                authorised = true;
            }
        }

        return authorised;
    }

}
