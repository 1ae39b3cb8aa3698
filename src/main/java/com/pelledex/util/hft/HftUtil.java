/*
 * Classifies a card from the first four characters of its number. The first two digits pick the
 * main type and the next two pick the subtype. The result is a new HftCardType holding both
 * numbers plus three Chinese label texts. Input that cannot be read as two two-digit numbers gets
 * -1 for both types and unknown labels.
 */
package com.pelledex.util.hft;

public class HftUtil {
    /*
     * 根据卡号前四位获取卡类型
     */
    public static HftCardType getCardType(String cardBeginNo) {
        HftCardType hftCardType = new HftCardType();
        int nMainType = 0;
        int nSubType = 0;
        // A null argument, a string shorter than four characters, or non-numeric characters all
        // throw inside this block, and the catch turns each case into the -1/-1 unknown result.
        // Characters after the fourth are ignored, so "0403123" reads as main type 4 and subtype
        // 3.
        try {
            // Integer.parseInt also accepts a leading sign. "-1" as the first two characters
            // parses to -1 and falls to the default branch, while "+3" parses to 3.
            nMainType = Integer.parseInt(cardBeginNo.substring(0, 2));
            nSubType = Integer.parseInt(cardBeginNo.substring(2, 4));
        } catch (Exception e) {
            hftCardType.setMainType(-1);
            hftCardType.setSubType(-1);
            hftCardType.setMainTips("未知卡");
            hftCardType.setSubTips("未知卡");
            hftCardType.setOldTips("未知卡");
            return hftCardType;
        }
        // The parsed numbers are stored even when no label matches below. For example, "0701"
        // returns main type 7 and subtype 1 with all three labels unknown; only the exception path
        // sets -1.
        hftCardType.setMainType(nMainType);
        hftCardType.setSubType(nSubType);

        // Each main type accepts its own set of subtypes. A subtype outside that set keeps the
        // main label but sets the sub and old labels to unknown. For example, "0201" gives
        // 优惠卡/学生卡/C卡, while "0209" gives 优惠卡 with unknown sub and old labels.
        switch (nMainType) {
            case 0: // 普通卡
                hftCardType.setMainTips("普通卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("K卡");
                } else if (nSubType == 9) {
                    hftCardType.setSubTips("异形卡");
                    hftCardType.setOldTips("Y卡");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            case 1: // 记名卡
                hftCardType.setMainTips("记名卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("A卡");
                } else if (nSubType == 9) {
                    hftCardType.setSubTips("异形卡");
                    hftCardType.setOldTips("Y卡");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            case 2: // 优惠卡
                hftCardType.setMainTips("优惠卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("B卡");
                } else if (nSubType == 1) {
                    hftCardType.setSubTips("学生卡");
                    hftCardType.setOldTips("C卡");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            case 3: // 低保卡
                hftCardType.setMainTips("低保卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("D卡");
                } else if (nSubType == 1) {
                    hftCardType.setSubTips("学生卡");
                    hftCardType.setOldTips("E卡");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            // Subtype 1 is not accepted under this main type, so "0401" yields unknown sub and old
            // labels. Subtypes 0 and 5 get the old label "无" instead of a letter.
            case 4: // 免费卡
                hftCardType.setMainTips("免费卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("无");
                } else if (nSubType == 2) {
                    hftCardType.setSubTips("残疾卡");
                    hftCardType.setOldTips("F卡");
                } else if (nSubType == 3) {
                    hftCardType.setSubTips("老人卡");
                    hftCardType.setOldTips("H卡");
                } else if (nSubType == 4) {
                    hftCardType.setSubTips("军人卡");
                    hftCardType.setOldTips("J卡");
                } else if (nSubType == 5) {
                    hftCardType.setSubTips("离休干部卡");
                    hftCardType.setOldTips("无");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            case 5: // 员工卡
                hftCardType.setMainTips("员工卡");
                if (nSubType == 0) {
                    hftCardType.setSubTips("普通卡");
                    hftCardType.setOldTips("G卡");
                } else if (nSubType == 5) {
                    hftCardType.setSubTips("司机卡");
                    hftCardType.setOldTips("无");
                } else if (nSubType == 6) {
                    hftCardType.setSubTips("临时卡");
                    hftCardType.setOldTips("无");
                } else {
                    hftCardType.setSubTips("未知卡");
                    hftCardType.setOldTips("未知卡");
                }
                break;
            // Parsed main types above 5, and negative ones from a leading minus sign, land here
            // with all three labels unknown.
            default: // 其它为未知卡
                hftCardType.setMainTips("未知卡");
                hftCardType.setSubTips("未知卡");
                hftCardType.setOldTips("未知卡");
                break;
        }
        
        return hftCardType;
    }

}
