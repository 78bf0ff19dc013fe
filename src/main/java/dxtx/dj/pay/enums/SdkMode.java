/*
 * Config fixes SDK_MODE to RELEASE.
 */
package dxtx.dj.pay.enums;

/**
 * SDK模式，非RELEASE时打印结果
 */
public enum SdkMode {
    RELEASE, DEBUG
}
