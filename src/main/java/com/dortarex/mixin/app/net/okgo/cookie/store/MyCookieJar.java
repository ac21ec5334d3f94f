/*
 * Keeps the session cookie for OkHttp as one text string in the app context. Responses have their
 * cookies joined into name=value; pairs, saved only if the text contains PHPSESSID. Requests
 * rebuild just the PHPSESSID entry, and only for the configured server host. A null context
 * disables both directions.
 */
package com.dortarex.mixin.app.net.okgo.cookie.store;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class MyCookieJar implements CookieJar {
    AppContext ac;
    public MyCookieJar(AppContext ac1){
        ac =ac1;
    }
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String tmpCookies="";
        // Example: cookies a=1 and PHPSESSID=x give "a=1;PHPSESSID=x;".
        for(Cookie ck:cookies){
            tmpCookies+=ck.name()+"="+ck.value()+";";
        }
        if(ac!=null){
            if(tmpCookies!=""&&tmpCookies.contains("PHPSESSID")){
                ac.setCookie(tmpCookies);
                LogUtil.e("Cookie","Cookie is Create","Cookie");
            }
        }

    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        ArrayList<Cookie> ret= new ArrayList<Cookie>();
        if(ac!=null){
            String strCookie =ac.getCookie();
            if(strCookie!=null&&!"".equals(strCookie)){
                try{
                    // The trailing ';' adds no empty element, because split drops trailing empty
                    // strings.
                    String[] xcookies = strCookie.split(";");
                    for(String s:xcookies){

                        // A PHPSESSID entry with no '=' throws on parts[1]; the catch stops the
                        // loop and returns what ret already holds.
                        String[] parts = s.split("=");
                        if(parts[0].equals("PHPSESSID")) {
                            String domain = Urls.getInstance().getIP(false);
                            // Requests to any other host get no session cookie.
                            if (!isServerHost(url, domain)) {
                                continue;
                            }
                            // A host-only domain ties the cookie to exactly this request host.
                            Cookie.Builder builder = new Cookie.Builder().name(parts[0]).value(parts[1]).hostOnlyDomain(url.host());
                            Cookie okhttpCookie = builder.build();
                            LogUtil.e("Cookie","HttpUrl:"+url.url()+",HttpUrl.host():"+url.host()+",domain:"+domain,"Cookie");
                            ret.add(okhttpCookie);
                        }

                    }
                }catch (Exception e){
                    LogUtil.e("Cookie","loadForRequest have a error"+e.toString(),"Cookie");

                }
            }
        }
        return ret;
    }

    private static boolean isServerHost(HttpUrl url, String server) {
        if (server == null) {
            return false;
        }
        String host = server.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int end = host.indexOf('/');
        if (end >= 0) {
            host = host.substring(0, end);
        }
        // A bracketed IPv6 literal keeps its inner colons: "[::1]:80" becomes "::1", matching how
        // HttpUrl reports IPv6 hosts.
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            if (close > 0) {
                host = host.substring(1, close);
            }
        } else {
            int colon = host.indexOf(':');
            if (colon >= 0) {
                host = host.substring(0, colon);
            }
        }
        // An empty host never matches.
        return host.length() > 0 && host.equalsIgnoreCase(url.host());
    }
}
