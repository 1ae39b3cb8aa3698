package com.jaldelix.sebc.bridge;

import com.jaldelix.sebc.media.Media;
import com.jaldelix.sebc.pboc.SessionTrans;

/**
 * Static wrappers over SessionTrans that turn the inner status into an outer code. A
 * NullPointerException or ArrayIndexOutOfBoundsException becomes the single code FC61.
 */
public final class Transaction {

    public static String getCardNumber(
        Media cardType,
        byte[] ats,
        String into,
        String outof,
        boolean multipleDate,
        boolean multipleLatest,
        int depth,
        int numDays,
        byte options,
        boolean pinRequired,
        boolean plaintext,
        int timeout,
        byte toolbox
    ) {
        String status;
        try {
            String result = SessionTrans.getCardNumber(
                cardType,
                ats,
                into,
                outof,
                multipleDate,
                multipleLatest,
                depth,
                numDays,
                options,
                pinRequired,
                plaintext,
                timeout,
                toolbox
            );
            status = StatusCode.toOuterStatusCode(result);
            if (status.equals("9000")) {
                // On success the outer code is followed by everything after the first four
                // characters of the raw result. If result is "9000" plus "0123" and maps to
                // "9000", the return is "90000123".
                status += result.substring(4, result.length());
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = "FC61";
        }
        return status;
    }

    public static String[] getDigitalStamp(
        Media cardType,
        byte[] atrResponse,
        byte sector,
        byte prekeyID,
        String input,
        String inputType,
        boolean isFile,
        String output
    ) {
        String[] status;
        try {
            status = SessionTrans.getDigitalStamp(
                cardType, atrResponse, sector, prekeyID, input, inputType, isFile, output
            );
            // An empty array from SessionTrans throws ArrayIndexOutOfBoundsException here and ends
            // as FC61. A null array ends the same way through NullPointerException.
            String returnStatus = StatusCode.toOuterStatusCode(status[0]);
            if (returnStatus.equals("9000")) {
                status[0] = returnStatus;
            } else {
                // Failure drops any data entries and returns only the outer code.
                status = new String[] { returnStatus };
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = new String[] { "FC61" };
        }
        return status;
    }

    public static String getEccBalance(Media cardType, byte[] atrResponse) {
        String status;
        try {
            String result = SessionTrans.getEccBalance(cardType, atrResponse);
            status = StatusCode.toOuterStatusCode(result);
            if (status.equals("9000")) {
                status += result.substring(4, result.length());
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = "FC61";
        }
        return status;
    }

    public static String getEccBalanceLimit(Media cardType, byte[] atrResponse) {
        String status;
        try {
            String result = SessionTrans.getEccBalanceLimit(cardType, atrResponse);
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
        Media cardType,
        byte[] atrResponseInside,
        byte[] atrResponseOutside,
        byte[] transaction,
        byte[] control,
        byte transactionMode,
        String tac,
        int maxSize,
        String[] sePrivKeyInfo,
        String[] sePrivCertInfo,
        boolean plaintext,
        boolean multipleFiles,
        byte toolbox
    ) {
        String[][] returnDirectory;
        try {
            returnDirectory = SessionTrans.getReadableTransactionDetails(
                cardType, 
                atrResponseInside, 
                atrResponseOutside, 
                transaction, 
                control, 
                transactionMode, 
                tac, 
                maxSize, 
                sePrivKeyInfo, 
                sePrivCertInfo, 
                plaintext, 
                multipleFiles, 
                toolbox
            );
            String status = StatusCode.toOuterStatusCode(returnDirectory[0][0]);
            // 9001 also counts as success here, so the detail table is kept with only its first
            // cell rewritten.
            if (
                status.equals("9000") 
                || status.equals("9001")
            ) {
                returnDirectory[0][0] = status;
            } else {
                // On any other code the table is replaced by a 1x1 array, so callers must not
                // index past [0][0].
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
        String encMode,
        String authcode,
        String macVal,
        int limit
    ) throws MaliciousException {
        String result;
        try {
            String response = SessionTrans.performCreditForLoad(
                atrResponse, sectorIndex, proceedings, encMode, authcode, macVal, limit
            );
            result = StatusCode.toOuterStatusCode(response);
            if (result.equals("9000")) {
                result += response.substring(4, response.length());
            } else if (result.equals("FC62")) {
                // FC62 is thrown instead of returned. MaliciousException is not one of the caught
                // types, so it reaches the caller.
                throw new MaliciousException("FC62");
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            result = "FC61";
        }
        return result;
    }

    public static String[] requestCreditForLoad(
        Media cardType,
        byte[] atrResponse,
        byte sector,
        String infoExtension,
        String eventName,
        boolean intoEcc,
        String amount,
        String terminalID,
        String realTime,
        String formatted, 
        String oldBalance,
        String increase
    ) throws CardFailException {
        String[] status;
        try {
            status = SessionTrans.requestCreditForLoad(
                cardType, 
                atrResponse, 
                sector, 
                infoExtension, 
                eventName, 
                intoEcc, 
                amount, 
                terminalID, 
                realTime, 
                formatted, 
                oldBalance, 
                increase
            );
            String staText = StatusCode.toOuterStatusCode(status[0]);
            if (staText.equals("9000")) {
                status[0] = staText;
            } else if (staText.equals("F808")) {
                status[0] = staText;
                throw new CardFailException("F808");
            } else if (staText.equals("F809")) {
                status[0] = staText;
                throw new CardFailException("F809");
            } else {
                status = new String[] { staText };
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            status = new String[] { "FC61" };
        }
        return status;
    }
}
