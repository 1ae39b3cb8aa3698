/*
 * Maps the first six digits of a card number to an issuer name through a table lookup, returning a
 * generic fallback name when no entry matches.
 */
package com.pelledex.hft.utils;

import android.util.Log;

/**
 *实现根据银行卡的bin来判断银行卡的发行银行
 */
public class BankInfo {
    /**
     * Must stay in ascending order for binarySearch and index-aligned with bankName; both arrays
     * hold 38 entries.
     */
    private static final long[] bankBin={
        356879,356880,356881,356882,
        405512,
        434910,
        458123,
        545392,
        545393,

        620059,
        620520,
        621225,
        621226,
        621227,


        621483,
        621485,
        621486,
        621791,
        621792,
        621793,
        621795,
        621796,
        622166,
        622250,
        622516,
        622517,
        622518,
        622519,
        622520,
        622521,
        622615,
        622616,
        625996,
        625997,
        625998,
        628290,
        628316,
        628317,
    };
    private static final String[] bankName={
        "工商银行",
        "工商银行",
        "工商银行",
        "工商银行",
        "交通银行",
        "交通银行",
        "交通银行",
        "民生银行",
        "民生银行",
        "农业银行",
        "招商银行",
        "工商银行",
        "工商银行",
        "工商银行",
        "招商银行",
        "招商银行",
        "招商银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "建设银行",
        "交通银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "浦东发展银行",
        "民生银行",
        "民生银行",
        "农业银行",
        "农业银行",
        "农业银行",
        "招商银行",
        "建设银行",
        "建设银行"
        };


    /**
     * 功能：通过银行卡bin的前6位转换为long类型的6位数，返回银行卡名称
     * @param bin
     * @return 银行名称
     */
    public static String getNameOfBank(char[] bin,int offset){
        long charToLong=0;
        for(int i=0;i<6;i++){
            // Subtracting 48 (the code of '0') turns each digit char into its value; "621225"
            // builds up to 621225, and bin needs at least offset+6 chars.
            charToLong=charToLong*10+(long)(bin[i+offset]-48);
        }
        Log.e("cardbin.code","bankBin: "+charToLong);
        int index=binarySearch(bankBin, charToLong);
        // An unknown prefix gives the generic fallback name instead of an issuer.
        if(index==-1){
            return "银行";
        }else{
            return bankName[index]+"";
        }
    }

    /**
     *  功能：二分查找
     * @param srcArray- 源数组
     * @param des - 查找的元素
     * @return 查找的元素的位置，没找到返回-1
     */
    public static int binarySearch(long[] srcArray,long des){
        int low = 0;
        int high = srcArray.length - 1;
        while(low <= high){
            // Example: searching 621225 visits indexes 18, 8, 13, 10 and 11, and returns 11; an
            // empty array skips the loop and returns -1.
            int middle = (low+high)/2;
            if(des == srcArray[middle]){
                return middle;
            }else if(des < srcArray[middle]){
                high = middle - 1;
            }else{
                low = middle + 1;
            }
        }
        return -1;
    }
}
