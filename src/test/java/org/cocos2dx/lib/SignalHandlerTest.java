/*
 * Checks that SignalHandler.signal turns a minidump into an ACRA report whose stack trace starts
 * with SignalException and the minidump in Base64.
 */
package org.cocos2dx.lib;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignalHandlerTest {
    @Test
    public void signalReportsMinidumpThroughAcra() throws Exception {
        // ACRA.init replaces the default uncaught exception handler, so the previous one is
        // restored in finally even when an assertion fails.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ACRA.init(app, ACRA.getNewDefaultConfig(app));
            BlockingQueue<String> stackTraces = new LinkedBlockingQueue<>();
            // The report sender only queues each report's stack trace, so nothing leaves the test.
            ACRA.getErrorReporter().setReportSender(
                    (context, report) -> stackTraces.add(report.getProperty(ReportField.STACK_TRACE)));
            // The zero and 0xff bytes make the Base64 differ if the dump is not passed through
            // byte for byte.
            byte[] minidump = {'M', 'D', 'M', 'P', 0, 1, 2, (byte) 0xff};

            SignalHandler.signal(minidump);

            String stackTrace = stackTraces.poll(10, SECONDS);
            // The expected text is the class name, ": ", then a newline and Base64.DEFAULT output,
            // which ends in its own newline. startsWith lets the stack frames follow.
            String expected = SignalException.class.getName() + ": \n" + Base64.encodeToString(minidump, Base64.DEFAULT);
            assertTrue(stackTrace, stackTrace.startsWith(expected));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
