/*
 * Holds two shared constant strings: a site address and an ID.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

    public static final String url = "http://m.xuehui.com/";

    public static final String ID = "63870023";

}
