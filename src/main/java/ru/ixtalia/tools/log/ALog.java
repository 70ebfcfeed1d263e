/*
 * Static logging calls at info, debug, warn and error levels, each taking a plain message, a
 * format with arguments, or a throwable. Every method body is empty, so a call produces no output.
 * A lone String argument picks the plain-message overload over the varargs one.
 */
package ru.ixtalia.tools.log;

public class ALog {

    public static void info(String msg) {
    }

    public static void info(String format, Object... args){
    }

    public static void debug(String msg) {
    }

    public static void debug(String format, Object... args){
    }

    public static void warn(String msg) {
    }

    public static void warn(Throwable ex){
    }

    public static void warn(String message, Throwable ex){
    }

    public static void warn(String format, Object... args){
    }

    public static void error(String msg) {
    }

    public static void error(Throwable ex) {
    }

    public static void error(String message, Throwable exc) {
    }

    public static void error(String format, Object... args){
    }
}
