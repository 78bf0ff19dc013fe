/*
 * Places an order through OrderPayTask, checks the pay detail the primary returns, then asks
 * PaymentTask about it before and after the server marks it paid; also covers a refused order and
 * a query answer the task cannot read.
 */
package app.pay;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.prefs.AppPrefs;
import dxtx.dj.pay.enums.PayType;
import dxtx.dj.pay.iter.Config;
import dxtx.dj.pay.model.OrderModel;
import dxtx.dj.pay.model.PayDetailModel;

@RunWith(RobolectricTestRunner.class)
public class OrderPayTaskTest extends StandInTest {

    private final OrderModel order = new OrderModel();

    @Before
    public void setUp() {
        // Each test starts from a valid app key and an order of 250 for ALIPAY, so only the field
        // a test changes decides the outcome.
        AppPrefs.setAppKey(context, "key-1");
        order.setPaymode_id(PayType.ALIPAY);
        order.setAmount(250);
        order.setGoods_name("金币");
    }

    @Test
    public void orderThenQueryUnpaidThenPaid() throws Exception {
        OrderPayTask.start(context, order, recorder);
        assertEquals(Collections.singletonList("success 100"), await());
        // The task must copy the order's method onto the result, since the server answer carries
        // none.
        assertEquals(PayType.ALIPAY, recorder.result.getPayType());
        PayDetailModel detail = recorder.result.getPayDetail();
        // Each test gets a new server, so the first order is number 1; the string repeats the
        // amount and goods name.
        assertEquals("out_trade_no=\"1\"&total_fee=\"250\"&subject=\"金币\"", detail.getPay());
        assertEquals("http://localhost:18086/query?order=1", detail.getQuery());

        recorder.events.clear();
        PaymentTask.start(context, detail.getQuery(), recorder);
        // An unpaid order answers with returncode 2, reported as failure code 2.
        assertEquals(Collections.singletonList("failure 2 支付失败"), await());

        recorder.events.clear();
        primary.markPaid("1");
        PaymentTask.start(context, detail.getQuery(), recorder);
        assertEquals(Collections.singletonList("success"), await());
    }

    @Test
    public void refusedOrderGoesToTheBackupOnceAndFails() throws Exception {
        // An amount of 0 is refused with 202 by both servers, so the backup is asked once and that
        // refusal is reported.
        order.setAmount(0);
        OrderPayTask.start(context, order, recorder);
        assertEquals(Collections.singletonList("failure 202 金额错误"), await());
        assertEquals(1, backup.requests());
    }

    @Test
    public void queryAnswerWithoutReturnCodeFailsWithZero() throws Exception {
        // The init address answers JSON with no returncode field, so the task reports code 0.
        PaymentTask.start(context, Config.INIT_URL, recorder);
        assertEquals(Collections.singletonList("failure 0 支付失败"), await());
    }
}
