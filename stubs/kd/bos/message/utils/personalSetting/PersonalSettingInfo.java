// Stand-in for the platform: personal-setting kinds; the source type says which data a setting shows.
package kd.bos.message.utils.personalSetting;

public class PersonalSettingInfo {

    public enum SourceTypeEnum {
        MESSAGE,
        TASK
    }
}
