package com.quanevel.mobrookfone.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Filled only by Gson reflection: there are no setters and no constructor arguments. A key absent
 * from the JSON leaves its field null.
 */
public class ApiPayload {
    @Expose
    @SerializedName("wkdcuj")
    private String payload01;
    @Expose
    @SerializedName("kpquro")
    private String payload02;
    @Expose
    @SerializedName("oierjn")
    private String payload03;
    @Expose
    @SerializedName("kjdisa")
    private String payload04;
    @Expose
    @SerializedName("njqwcb")
    private String payload05;
    @Expose
    @SerializedName("jisjdg")
    private String payload06;
    @Expose
    @SerializedName("oerisw")
    private String payload07;
    @Expose
    @SerializedName("uspfky")
    private String payload08;
    @Expose
    @SerializedName("zmelsr")
    private String payload09;
    @Expose
    @SerializedName("mkswrq")
    private String payload10;
    @Expose
    @SerializedName("dsfwex")
    private String payload11;
    @Expose
    @SerializedName("plertup")
    private String payload12;
    @Expose
    @SerializedName("fdgdic")
    private String payload13;
    @Expose
    @SerializedName("fjrwok")
    private String payload14;
    @Expose
    @SerializedName("njweuf")
    private String payload15;
    @Expose
    @SerializedName("pkekre")
    private String payload16;
    @Expose
    @SerializedName("tgerhd")
    private String payload17;
    @Expose
    @SerializedName("qoredl")
    private String payload18;
    @Expose
    @SerializedName("mknwsi")
    private String payload19;
    @Expose
    @SerializedName("plemws")
    private String payload20;
    @Expose
    @SerializedName("yosnru")
    private String payload21;
    @Expose
    @SerializedName("lkkwet")
    private String payload22;
    @Expose
    @SerializedName("weljrh")
    private String payload23;
    @Expose
    @SerializedName("ziqurv")
    private String payload24;

    /**
     * Each getter returns the raw string as received, with no trimming or null check.
     */
    public String getStatus() {
        return payload01;
    }

    public String getSwitchIp() {
        return payload02;
    }

    public String getSwitchPort() {
        return payload03;
    }

    public String getBridgeIp() {
        return payload04;
    }
    public String getHeaderText() {
        return payload06;
    }

    public String getFooterColor() {
        return payload07;
    }

    public String getBgGradientStart() {
        return payload08;
    }

    public String getTabSelectedColor() {
        return payload09;
    }

    public String getTabNormalColor() {
        return payload10;
    }

    public String getHeaderFontSize() {
        return payload11;
    }

    public String getTabContentColor() {
        return payload12;
    }

    public String getBridgeStatus() {
        return payload13;
    }

    public String getPt() {
        return payload14;
    }

    public String getEp() {
        return payload15;
    }

    public String getDspo() {
        return payload16;
    }

    public String getDrpo() {
        return payload17;
    }

    public String getRep() {
        return payload18;
    }

    public String getKai() {
        return payload19;
    }

    public String getBridgePort() {
        return payload05;
    }

    public String getVip() {
        return payload20;
    }

    public String getVUname() {
        return payload21;
    }

    public String getVpwd() {
        return payload22;
    }

    public String getIvr() {
        return payload23;
    }

    public String getFooterText() {
        return payload24;
    }
}
