/*
 * Gets the parsed server answer on success, or a code and message on failure.
 */
package dxtx.dj.pay.iter;

import dxtx.dj.pay.model.ResultModel;

/**
 * 初始化、下单的回调
 */
public interface ResultCallback {

    void onSuccess(ResultModel result);

    void onFailure(int code, String message);
}
