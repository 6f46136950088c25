/*
 * Fetches up to 12 headlines from one of four official publishers, picked by the newsSource48
 * setting, and keeps the last good result for each source in the "home" preferences. refresh
 * checks the display settings, a 30-minute freshness window and a 5-minute retry limit, then
 * downloads the feed. It hands the body to parseSpa (page JSON) or parseRss (RSS), and both check
 * every link with safeLink. On any failure the cached object is returned with offline set, so
 * callers always get an object, possibly empty.
 */
package sa.selrivex.personalhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

// Official news sources only.  Redirects are not followed, and a result fetched
// for a source that is no longer the selected one is discarded.
public class NewsData {
  /**
   * A stored value outside the four known keys falls back to spa, so every later branch on the
   * source matches a known case.
   */
  static String source(Context c){
    String s=Data.config(c).optString("newsSource48","spa");
    return Arrays.asList("spa","moh","uqn","ksaa").contains(s)?s:"spa";
  }
  static String publisher(String s){return s.equals("moh")?"وزارة الصحة":s.equals("uqn")?"أم القرى":s.equals("ksaa")?"مجمع الملك سلمان للغة العربية":"واس";}

  /**
   * Reads the per-source key first and the shared news48 key second. The result is kept only if
   * its source field equals the current selection, so switching sources never shows another
   * publisher's items; unreadable JSON gives an empty object.
   */
  static JSONObject cache(Context c){try{String s=source(c);SharedPreferences p=c.getSharedPreferences("home",Context.MODE_PRIVATE);JSONObject j=new JSONObject(p.getString("news48_"+s,p.getString("news48","{}")));return s.equals(j.optString("source"))?j:new JSONObject();}catch(Exception e){return new JSONObject();}}

  /**
   * Synchronized so two refreshes never fetch and write the same keys at once. With nothing
   * cached, updatedAt reads as 0, so the freshness check always allows a fetch.
   */
  static synchronized JSONObject refresh(Context c,boolean manual){JSONObject old=cache(c);JSONObject cfg=ThemeProfiles.effective(Data.config(c));String src=source(c);
    if(!cfg.optBoolean("spirit",true)||!cfg.optString("spiritMode48","duas").equals("news"))return old;
    // Example: an update 20 minutes ago gives 1,200,000 < 1,800,000 ms, so the cache is returned
    // without a network call. Manual refreshes skip this check and the retry limit.
    if(!manual&&System.currentTimeMillis()-old.optLong("updatedAt")<30*60000L)return old;
    SharedPreferences p=c.getSharedPreferences("home",Context.MODE_PRIVATE);
    if(!manual&&System.currentTimeMillis()-p.getLong("newsAttempt48_"+src,0)<5*60000L){try{old.put("offline",true);}catch(Exception ignored){}return old;}
    // The attempt time is saved before connecting, so a failed or hung fetch still blocks
    // automatic retries for five minutes.
    p.edit().putLong("newsAttempt48_"+src,System.currentTimeMillis()).apply();HttpsURLConnection h=null;
    try{String url=src.equals("uqn")?"https://www.uqn.gov.sa/rssFeed/20":src.equals("ksaa")?"https://ksaa.gov.sa/ar/rss.xml":src.equals("spa")?"https://www.spa.gov.sa/ar":"https://www.moh.gov.sa/_layouts/15/moh/RssGenerator.aspx?DescriptionField=BriefDesc&ListUrl=%2FMinistry%2FMediaCenter%2FNews%2FPages%2F&RssDescription=&RssTitle=&ViewName=RSSView&WebSiteUrl=%2FMinistry%2FMediaCenter%2FNews%2F";h=(HttpsURLConnection)new URL(url).openConnection();h.setConnectTimeout(12000);h.setReadTimeout(15000);h.setInstanceFollowRedirects(false);h.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36 x3TV/4.7");
      // Redirects are not followed, so a 3xx reply fails here. The size check runs after each
      // write, so the body can pass 512 KiB by up to one 4096-byte chunk before it is rejected.
      if(h.getResponseCode()!=200)throw new IOException("publisher");ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=h.getInputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))>0){out.write(b,0,n);if(out.size()>512*1024)throw new IOException("limit");}}
      JSONArray items=src.equals("spa")?parseSpa(out.toString("UTF-8")):parseRss(out.toByteArray());if(items.length()==0)throw new IOException("empty");
      // The selection may have changed during the download; the new result is then dropped and the
      // cache of the newly selected source is returned.
      if(!src.equals(source(c)))return cache(c);JSONObject j=new JSONObject();j.put("source",src);j.put("publisher",publisher(src));j.put("items",items);j.put("updatedAt",System.currentTimeMillis());j.put("offline",false);
      c.getSharedPreferences("home",Context.MODE_PRIVATE).edit().putString("news48",j.toString()).putString("news48_"+src,j.toString()).apply();return j;
    }catch(Exception e){Log.w("X3News","Official feed "+src+": "+e.getClass().getSimpleName()+" "+e.getMessage());try{old.put("offline",true);}catch(Exception ignored){}return old;}finally{if(h!=null)h.disconnect();}}

  /**
   * Reads props.pageProps.mainNews from the __NEXT_DATA__ script. Only the first 12 entries are
   * examined, so skipped ones leave fewer than 12. An entry needs a uuid of N plus 1 to 10 digits
   * and a non-empty title. The link comes from sharable_link when that starts with
   * spa.gov.sa/link/, otherwise from the uuid. published_at is read as seconds and turned into
   * milliseconds, giving 0 when it is missing.
   */
  static JSONArray parseSpa(String html)throws Exception{Matcher m=Pattern.compile("<script[^>]*id=[\"']__NEXT_DATA__[\"'][^>]*>(.*?)</script>",Pattern.DOTALL).matcher(html);if(!m.find())throw new IOException("page changed");JSONArray in=new JSONObject(m.group(1)).getJSONObject("props").getJSONObject("pageProps").getJSONArray("mainNews");JSONArray out=new JSONArray();for(int i=0;i<Math.min(12,in.length());i++){JSONObject it=in.getJSONObject(i);String uuid=it.optString("uuid"),title=it.optString("title");if(!uuid.matches("N[0-9]{1,10}")||title.isEmpty())continue;JSONObject o=new JSONObject();o.put("title",title.substring(0,Math.min(240,title.length())));String share=it.optString("sharable_link");String link=share.startsWith("spa.gov.sa/link/")?"https://"+share:"https://www.spa.gov.sa/ar/"+uuid;if(safeLink(link)){o.put("link",link);o.put("publishedAt",it.optLong("published_at")*1000);out.put(o);}}return out;}

  /**
   * Any DOCTYPE, in any letter case, rejects the document before parsing, so no DTD ever reaches
   * the parser.
   */
  static JSONArray parseRss(byte[] xml)throws Exception{if(new String(xml,"UTF-8").toUpperCase(Locale.ROOT).contains("<!DOCTYPE"))throw new IOException("doctype not supported"); // no DTD processing
    XmlPullParser x=Xml.newPullParser();x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);x.setInput(new ByteArrayInputStream(xml),"UTF-8");JSONArray out=new JSONArray();JSONObject cur=null;int t=x.getEventType();while(t!=XmlPullParser.END_DOCUMENT&&out.length()<12){if(t==XmlPullParser.START_TAG){String n=x.getName();if(n.equals("item"))cur=new JSONObject();else if(cur!=null&&(n.equals("title")||n.equals("link")||n.equals("pubDate"))){String v=x.nextText();if(n.equals("link")&&v.length()>2048){t=x.next();continue;}if(n.equals("link")&&v.startsWith("http://www.moh.gov.sa/"))v="https://"+v.substring(7);cur.put(n,v.substring(0,Math.min(v.length(),n.equals("title")?240:2048)));}}else if(t==XmlPullParser.END_TAG&&x.getName().equals("item")&&cur!=null){if(cur.optString("title").length()>0&&safeLink(cur.optString("link")))out.put(cur);cur=null;}t=x.next();}return out;}
  static boolean safeLink(String s){try{URI u=new URI(s);String h=u.getHost();return "https".equals(u.getScheme())&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&h!=null&&(h.equals("spa.gov.sa")||h.equals("www.spa.gov.sa")||h.equals("moh.gov.sa")||h.equals("www.moh.gov.sa")||h.equals("uqn.gov.sa")||h.equals("www.uqn.gov.sa")||h.equals("ksaa.gov.sa")||h.equals("www.ksaa.gov.sa"));}catch(Exception e){return false;}}
}
