/*
 * Wraps each SessionTrans card operation in a static method that passes the inner status through
 * StatusCode.toOuterStatusCode and makes failures uniform. When the outer code counts as success,
 * the payload after the status is kept and the status is replaced by the outer code. Any other
 * code is returned alone. A NullPointerException or ArrayIndexOutOfBoundsException from the call
 * or from handling its result becomes "FC61". The two credit-for-load methods also turn certain
 * codes into checked exceptions instead of returning them.
 */
package com.jaldelix.sebc.bridge;

import com.jaldelix.sebc.media.Media;
import com.jaldelix.sebc.pboc.SessionTrans;

/**
 * Has only static methods and no fields, so no state is carried from one call to the next.
 */
public final class Transaction {

    public static String getCardNumber(
        Media media,
        byte[] ats,
        String into,
        String outof,
        boolean multipleDate,
        boolean multipleLatest,
        int depth,
        int numDays,
        byte maskChar,
        boolean pinRequired,
        boolean plaintext,
        int groupSize,
        byte separator
    ) {
        String status;
        try {
            String result = SessionTrans.getCardNumber(
                media,
                ats,
                into,
                outof,
                multipleDate,
                multipleLatest,
                depth,
                numDays,
                maskChar,
                pinRequired,
                plaintext,
                groupSize,
                separator
            );
            // The whole result string, payload included, goes to the mapping, and only the mapped
            // code decides success.
            status = StatusCode.toOuterStatusCode(result);
            if (status.equals("9000")) {
                // Treats the first four characters of the result as the inner status and swaps
                // them for the outer code. For example, a result "9000ABCD" that maps to "9000" is
                // returned as "9000ABCD".
                status += result.substring(4, result.length());
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            // Covers a null result or status and these two exceptions thrown inside SessionTrans.
            // Other exception types reach the caller.
            status = "FC61";
        }
        return status;
    }

    public static String[] getDigitalStamp(
        Media media,
        byte[] atrResponse,
        byte stampType,
        byte prekeyID,
        String operatorID,
        String transactionDetails,
        boolean hasTransactionDetails,
        String unpredictableNumber
    ) {
        String[] status;
        try {
            status = SessionTrans.getDigitalStamp(
                media, atrResponse, stampType, prekeyID, operatorID, transactionDetails, hasTransactionDetails, unpredictableNumber
            );
            // Only element 0 holds the status. On success the array from SessionTrans is changed
            // in place and returned with its other elements. An empty array throws here and ends
            // up as "FC61".
            String returnStatus = StatusCode.toOuterStatusCode(status[0]);
            if (returnStatus.equals("9000")) {
                status[0] = returnStatus;
            } else {
                // On failure a new one-element array replaces the SessionTrans array, so partial
                // data is never returned.
                status = new String[] { returnStatus };
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = new String[] { "FC61" };
        }
        return status;
    }

    public static String getEccBalance(Media media, byte[] atrResponse) {
        String status;
        try {
            String result = SessionTrans.getEccBalance(media, atrResponse);
            status = StatusCode.toOuterStatusCode(result);
            if (status.equals("9000")) {
                status += result.substring(4, result.length());
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = "FC61";
        }
        return status;
    }

    public static String getEccBalanceLimit(Media media, byte[] atrResponse) {
        String status;
        try {
            String result = SessionTrans.getEccBalanceLimit(media, atrResponse);
            status = StatusCode.toOuterStatusCode(result);
            if (status.equals("9000")) {
                status += result.substring(4, result.length());
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = "FC61";
        }
        return status;
    }

    public static String[][] getReadableTransactionDetails(
        Media media,
        byte[] atrResponseInside,
        byte[] entryTag,
        byte[] formatTag,
        byte[] entryDefault,
        byte transactionMode,
        String tac,
        int maxSize,
        String[] keptTags,
        String[] deletedTypes,
        boolean plaintext,
        boolean multipleFiles,
        byte toolbox
    ) {
        String[][] returnDirectory;
        try {
            returnDirectory = SessionTrans.getReadableTransactionDetails(
                media, 
                atrResponseInside, 
                entryTag, 
                formatTag, 
                entryDefault, 
                transactionMode, 
                tac, 
                maxSize, 
                keptTags, 
                deletedTypes, 
                plaintext, 
                multipleFiles, 
                toolbox
            );
            // The status sits in the first cell of the first row. Both "9000" and "9001" keep the
            // returned rows.
            String status = StatusCode.toOuterStatusCode(returnDirectory[0][0]);
            if (
                status.equals("9000") 
                || status.equals("9001")
            ) {
                returnDirectory[0][0] = status;
            } else {
                // A failure collapses the result to a 1x1 table holding only the code, so callers
                // can always read [0][0].
                returnDirectory = new String[1][1];
                returnDirectory[0][0] = status;
            }
        } catch (NullPointerException exception) {
            returnDirectory = new String[1][1];
            returnDirectory[0][0] = "FC61";
        } catch (ArrayIndexOutOfBoundsException exception) {
            returnDirectory = new String[1][1];
            returnDirectory[0][0] = "FC61";
        }
        return returnDirectory;
    }

    public static String performCreditForLoad(
        byte[] atrResponse,
        byte sectorIndex,
        String proceedings,
        String arpc,
        String authCode,
        String script,
        int limit
    ) throws MaliciousException {
        String result;
        try {
            String response = SessionTrans.performCreditForLoad(
                atrResponse, sectorIndex, proceedings, arpc, authCode, script, limit
            );
            // Unlike the other methods, this one takes no Media and works from the ATR response
            // and sector index alone.
            result = StatusCode.toOuterStatusCode(response);
            if (result.equals("9000")) {
                result += response.substring(4, response.length());
            } else if (result.equals("FC62")) {
                // MaliciousException is not one of the caught types, so "FC62" always reaches the
                // caller as an exception and never as a returned string.
                throw new MaliciousException("FC62");
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            result = "FC61";
        }
        return result;
    }

    public static String[] requestCreditForLoad(
        Media media,
        byte[] atrResponse,
        byte sector,
        String infoExtension,
        String amount,
        boolean intoEcc,
        String date,
        String time,
        String merchant,
        String transType, 
        String currency,
        String country
    ) throws CardFailException {
        String[] status;
        try {
            status = SessionTrans.requestCreditForLoad(
                media, 
                atrResponse, 
                sector, 
                infoExtension, 
                amount, 
                intoEcc, 
                date, 
                time, 
                merchant, 
                transType, 
                currency, 
                country
            );
            // Only element 0 is mapped. On "9000" the rest of the SessionTrans array is returned
            // unchanged.
            String staText = StatusCode.toOuterStatusCode(status[0]);
            if (staText.equals("9000")) {
                status[0] = staText;
            } else if (staText.equals("F808")) {
                // Element 0 is updated before the throw, but the caller receives only the
                // CardFailException carrying the same code, not the array.
                status[0] = staText;
                throw new CardFailException("F808");
            } else if (staText.equals("F809")) {
                status[0] = staText;
                throw new CardFailException("F809");
            } else {
                // Every other code returns just the code in a new one-element array.
                status = new String[] { staText };
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            // CardFailException is not caught here, so only the two listed exceptions become
            // "FC61".
            status = new String[] { "FC61" };
        }
        return status;
    }
}
