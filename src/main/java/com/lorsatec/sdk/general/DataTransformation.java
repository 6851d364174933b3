package com.lorsatec.sdk.general;

/**
 * Maps between device values and positions in string-array resources whose entries are numbers.
 */
public class DataTransformation {

    /**
     * Position of the entry whose number equals value, or 0 when no entry matches.
     */
    public static int getIndexFromResource(String[] data, int value) {
        for (int i = 0; data != null && i < data.length; i++) {
            try {
                if (Integer.parseInt(data[i].trim()) == value) return i;
            } catch (NumberFormatException e) {
                // not a number; keep looking
            }
        }
        return 0;
    }

    /**
     * Entry at index, shifted by offset; an index outside the array gives the entry at
     * defaultIndex.
     */
    public static String getResourceDataFromIndex(String[] data, int index, int defaultIndex, int offset) {
        int i = index + offset;
        if (i < 0 || i >= data.length) i = defaultIndex;
        return data[i];
    }
}
