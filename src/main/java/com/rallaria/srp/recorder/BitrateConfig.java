/*
 * Picks the encoder bit rate for a quality type: types 1 to 3 each ask the config store for a key
 * and pass a default parsed from a named setting, with a built-in constant as that parse's
 * fallback, such as 2,500,000 for type 2.
 */
package com.rallaria.srp.recorder;

public class BitrateConfig {
    public static int getBitrate(int qualityType){
        int bitrate;
        switch (qualityType){
            case 1:
                bitrate = ConfigStore.getInt(101201,
                        ValueParser.parseOrDefault(DefaultSettings.instance.getString("LowBitrate"), 1200_000));
                break;
            case 2:
                bitrate = ConfigStore.getInt(101202,
                        ValueParser.parseOrDefault(DefaultSettings.instance.getString("NormalBitrate"), 2500_000));
                break;
            case 3:
                bitrate = ConfigStore.getInt(101203,
                        ValueParser.parseOrDefault(DefaultSettings.instance.getString("HighestBitrate"), 4000_000));
                break;
            // Any other type, 0 included, gets 4,000,000 without consulting the store.
            default:
                bitrate = 4000_000;
                break;
        }
        return bitrate;
    }
}
