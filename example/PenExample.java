/*
 * The SDK's shortest caller: connects to a pen (the StandInPen here), reads all its settings,
 * takes one live stroke and downloads one offline stroke, printing each callback.
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.pen.PenCommand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import standin.StandInPen;
import standin.StandInPen.Point;

/**
 * Robolectric supplies the Application and a main looper whose clock moves only when waitFor idles
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class PenExample {

    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The pen is built with the same address that connect is given below.
        StandInPen pen = new StandInPen(app, MAC, "TQL-111");

        PenCommAgent agent = PenCommAgent.GetInstance(app);
        // One dynamic proxy implements every TQLPenSignal callback by printing the method name and
        // its arguments, so each callback the agent fires appears in order.
        agent.setTQLPenSignalListener((TQLPenSignal) Proxy.newProxyInstance(TQLPenSignal.class.getClassLoader(),
                new Class<?>[]{TQLPenSignal.class}, (proxy, method, args) -> {
                    String values = args == null ? "" : Arrays.deepToString(args);
                    // PenStatus has no toString, so its name, address and battery are printed
                    // instead of the default object text.
                    if (args != null && args[0] instanceof PenStatus) {
                        PenStatus status = (PenStatus) args[0];
                        values = "[" + status.mPenName + ", " + status.mPenMac + ", battery " + status.mPenBattery + "]";
                    }
                    System.out.println(method.getName() + values);
                    // The callbacks return nothing, so null serves as the answer for each of them.
                    return null;
                }));

        agent.connect(MAC);
        // Gives the connection simulated time to finish, because writeData refuses commands until
        // the connect sequence records the pen's address.
        waitFor(1);
        PenCommand command = agent.getPenCommand();
        command.getPenAllStatus();
        waitFor(1);

        System.out.println("-- live stroke");
        pen.writeStroke(1, 2, new Point(100, 100, 200, 30), new Point(104, 102, 220, 30), new Point(108, 104, 240, 30));
        waitFor(1);

        System.out.println("-- offline stroke");
        // Offline saving is switched on before the second stroke. The list is then requested,
        // transferred, confirmed and deleted, with each step given time to answer.
        command.WritePenSaveOfflineData(true);
        waitFor(1);
        pen.writeStroke(1, 3, new Point(50, 60, 200, 30), new Point(55, 62, 220, 30), new Point(60, 64, 240, 30));
        command.ReqPenOffLineDataList();
        waitFor(1);
        command.WritePenOffLineTransfer(true);
        // The transfer gets three simulated seconds, longer than the other steps.
        waitFor(3);
        command.WritePenOffLineConfirm(true);
        command.WriteDeleteOfflineData();
        waitFor(1);
    }

    private static void waitFor(int seconds) {
        // idleFor moves Robolectric's clock forward and runs each task that falls due, without
        // sleeping in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
