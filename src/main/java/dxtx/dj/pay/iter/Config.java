package dxtx.dj.pay.iter;

import dxtx.dj.pay.enums.SdkMode;

/**
 * 配置。The server addresses come from the settings pay.server and pay.server.backup, read once
 * when this class loads.
 */
public interface Config {

    SdkMode SDK_MODE = SdkMode.RELEASE;

    String SERVER = System.getProperty("pay.server", "http://localhost:8086");
    String SERVER_BACKUP = System.getProperty("pay.server.backup", "http://localhost:8087");

    String INIT_URL = SERVER + "/init";
    String ORDER_URL = SERVER + "/order";
    String INIT_URL_BACKUP = SERVER_BACKUP + "/init";
    String ORDER_URL_BACKUP = SERVER_BACKUP + "/order";
}
