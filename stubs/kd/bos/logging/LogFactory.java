/*
 * Each call is given level 1 for info or 2 for error. It is written only when that level is at
 * least the one read from the property. The property is read again on every call, so a change
 * applies at once. Each line carries a millisecond timestamp, the thread name and the class's
 * simple name.
 */
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the platform's log factory: plain loggers writing info to stdout and errors to
 * stderr; "{}" placeholders take the arguments in turn, and a trailing throwable is also printed
 * with its stack trace. The system property "kd.log.level" (info, error or off; default info) sets how much
 * is written.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new PlainLog(clazz == null ? "" : clazz.getSimpleName());
    }

    private static int level() {
        String level = System.getProperty("kd.log.level", "info").trim().toLowerCase();
        if ("off".equals(level)) {
            return 3;
        }
        if ("error".equals(level)) {
            return 2;
        }
        return 1;
    }

    static final class PlainLog implements Log {
        private final String name;

        PlainLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isInfoEnabled() {
            return level() <= 1;
        }

        @Override
        public void info(String msg) {
            write(1, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(1, format, args);
        }

        @Override
        public void error(String msg) {
            write(2, msg, null);
        }

        @Override
        public void error(Throwable t) {
            write(2, t == null ? "null" : String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            log(2, msg, new Object[]{t});
        }

        @Override
        public void error(String format, Object... args) {
            log(2, format, args);
        }

        private void log(int lvl, String format, Object[] args) {
            if (lvl < level()) {
                return;
            }
            if (args == null) {
                args = new Object[]{null};
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int used = 0;
            int from = 0;
            while (true) {
                int at = text.indexOf("{}", from);
                if (at < 0 || used >= args.length) {
                    break;
                }
                sb.append(text, from, at).append(text(args[used++]));
                from = at + 2;
            }
            sb.append(text.substring(from));
            Throwable t = null;
            if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            write(lvl, sb.toString(), t);
        }

        private static String text(Object arg) {
            if (arg instanceof Object[]) {
                return java.util.Arrays.deepToString((Object[]) arg);
            }
            return String.valueOf(arg);
        }

        private void write(int lvl, String msg, Throwable t) {
            if (lvl < level()) {
                return;
            }
            PrintStream out = lvl >= 2 ? System.err : System.out;
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            synchronized (out) {
                out.println(time + (lvl >= 2 ? " ERROR [" : " INFO  [") + Thread.currentThread().getName() + "] "
                        + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }
    }
}
