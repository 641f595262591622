/*
 * Turns downloaded content into app data: RSS XML into article items, article HTML pages into a
 * filled local HTML template plus a category and mp3 link, dictionary JSON into a Word, and saved
 * HTML into a reading template. The feed tag names and article CSS selectors come from
 * IConstants.parseWords and are not fixed here. The stream-reading methods check the given
 * AsyncTask for cancellation and then return an empty list or map. Templates are read from app
 * assets and filled by replacing ###name### markers.
 */
package com.telvolix.eng.object;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseDownloadData {

	public static String buildOfflineImageLink(String link) {
		File dir = IConstants.cacheDir;
		String base = dir.toString();
		String imagePath = "file://" + base + "/" + link;
		
		String html = "<div class=\"media-placeholder image\">\n";
		html = html + "<img src=\"" + imagePath + " \" />\n";
		html = html + " </div>\n";
	    return html;
	}

	/**
	 * Reads the voatest.html asset and slices out the title, media block, mp3 link and body
	 * paragraphs by plain index searches, each search starting from the previous index. Any failed
	 * slice ends in the catch and is only logged.
	 */
	public static void test2(Context ctx) {
		try {
			InputStream inputStream =ctx.getAssets().open("voatest.html");
			Reader in = new InputStreamReader(inputStream, "UTF-8");
			char[] buf = new char[1024];
			int rsz;
			StringBuilder out = new StringBuilder();
			while ((rsz = in.read(buf, 0, buf.length))>=0) {
				out.append(buf, 0, rsz);
			}
			in.close();
			String html = out.toString();
			int index1 = html.indexOf("<body");
			// The slice includes the closing body tag. If either tag is missing, substring throws
			// and the catch logs it.
			int index2 = html.indexOf("</body>")+"</body>".length();
			html  = html.substring(index1, index2);
			
			//html title
			index1 = html.indexOf("col-title");
			index1 = html.indexOf("<h1",index1);
			index1 = html.indexOf(">",index1)+1;
			index2 = html.indexOf("</h1>",index1);
			html.substring(index1, index2);
			
			//media-holder
			index1 = html.indexOf("<div class=\"media-placeholder", index2);
			index2 = html.indexOf("</p>", index1);
			index2 = html.indexOf("</div>", index2);
			String picture = html.substring(index1, index2)+"</div>";
			
			//mp3
			index1 = html.indexOf("player-and-links", index2);
			index1 = html.indexOf("href=", index1)+"href=".length();
			index2 = html.indexOf(">", index1);
			String mp3url = html.substring(index1, index2);
			
			 //body content
			index1 = html.indexOf("<p>", index1);
			// Walks every later <p> so that index2 ends at the start of the last paragraph, then
			// extends to its closing </p>. The content therefore spans from the first paragraph to
			// the last.
			int index11 = index1;
			while(true) {
				index11 = html.indexOf("<p>", index11+1);
				if(index11==-1) break;
				else index2 = index11;
			}
			index2 = html.indexOf("</p>",index2);
			String content = html.substring(index1,index2)+"</p>";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pull-parses an RSS stream. Fields are read only inside an item element, and each item is
	 * added at its end tag unless any of its categories contains Photos. Cancellation clears the
	 * list and stops, so an empty list is returned. The streams are closed only after the loop
	 * ends, not when the parser throws.
	 */
	public static ArrayList<ArticleItem> parseVoaRss(AsyncTask task, InputStream inputStream, boolean isAudio) throws Exception {
		ArrayList<ArticleItem> articles=new ArrayList<ArticleItem>();
		
		@SuppressWarnings("unchecked")
		Map<String, String> string_values = (HashMap<String, String>) IConstants.parseWords.get("VoaRss");
		Reader in = new InputStreamReader(inputStream, "UTF-8");
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		xmlFactoryObject.setNamespaceAware(false);
		XmlPullParser myParser = xmlFactoryObject.newPullParser();
		myParser.setInput(in);
		
		boolean insideItem = false;
		int eventType = myParser.getEventType();
		ArticleItem item=null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(task.isCancelled()) {
				articles.clear();
				break;
			}
			if (eventType == XmlPullParser.START_TAG) {
				String tag=myParser.getName();
				// Tag names are looked up in the map on every tag. A missing key yields null, and
				// equalsIgnoreCase then returns false for that field.
				if (tag.equalsIgnoreCase(string_values.get("item"))) {
					insideItem = true;
					item=new ArticleItem();
				} else if (tag.equalsIgnoreCase(string_values.get("title"))) {
					if (insideItem){
						item.title=(myParser.nextText());
					}
				} else if (tag.equalsIgnoreCase(string_values.get("link"))) {
					if (insideItem)  {
						item.link=(myParser.nextText());
					}
				} else if (tag.equalsIgnoreCase(string_values.get("description"))) {
					if (insideItem) {
						item.description = (myParser.nextText().replace("\n", "").replace("\r",""));
					}
				} else if (tag.equalsIgnoreCase(string_values.get("guid"))) {
					if (insideItem) {
						item.guid = (myParser.nextText());
					}
				} else if (tag.equalsIgnoreCase(string_values.get("pubDate"))) {
					if (insideItem) {
						item.pubDate = (myParser.nextText());
					}
				} else if (tag.equalsIgnoreCase(string_values.get("enclosure"))) {
					if (insideItem) {
						String url=myParser.getAttributeValue(null, "url");
						String type=myParser.getAttributeValue(null, "type");
						if(type != null && type.contains("image")) item.enclosure = url;//has photos
					}
				} else if (tag.equalsIgnoreCase(string_values.get("comments"))) {
					if (insideItem) {
						item.comments = (myParser.nextText());
					}
				} else if (tag.equalsIgnoreCase(string_values.get("category"))) {
					if (insideItem) {
						item.category.add(myParser.nextText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag=myParser.getName();
				if (tag.equalsIgnoreCase(string_values.get("item"))) {
					insideItem = false;

					//exclude Photos
					boolean findPhotos=false;
					if(item!=null) {
						for(String cg:item.category) {
							if(cg.contains("Photos")) {
								findPhotos=true;
								break;
							}
						}
						if(!findPhotos) {
							item.isAudio=isAudio;
							articles.add(item);//create from pull, the fields may have null
						}
						// Clearing item means each item element starts from a fresh ArticleItem.
						item=null;
					}
				}
			}
			eventType = myParser.next();

		}
        in.close();
        inputStream.close();
		return articles;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> parseArticle(Context ctx, AsyncTask task, InputStream inputStream) throws Exception {
		Map<String, Object> map_list = (HashMap<String, Object>) IConstants.parseWords.get("article");
		String html = "";
		Map<String, String> result = new HashMap<String, String>();

		Reader in = new InputStreamReader(inputStream, "UTF-8");
		char[] buf = new char[1024];
		int rsz;
		StringBuilder out = new StringBuilder();
		boolean isCancelled=false;
		// Cancellation is checked between 1024-char reads, so a cancelled task stops early and
		// result stays empty.
		while (true) {
			if(task.isCancelled()) {isCancelled=true;break;}
			rsz = in.read(buf, 0, buf.length);
			if(rsz<0) break;
			out.append(buf, 0, rsz);
		}
        inputStream.close();
		in.close();
		if(!isCancelled) {
			html = out.toString();
			String article = "";
			String articleTitle = "";
			String video = "";
			String img = "";
			String head="";
			
			Document doc = null;

			doc = Jsoup.parse(html);
			// Pretty printing is off so element HTML comes out unindented. The later string
			// replacements match one element's HTML inside another's, and both are produced with
			// this setting.
			doc.outputSettings().prettyPrint(false);
			Element element = doc.select("head").first();
			if (element != null)
				head=element.toString();
			
			element = doc.select("div[class=category]").first();
			if (element != null) {
				String category = element.text();
				if(category!=null) result.put("category", category);
			}

			String query = (String) map_list.get("title");
			element = doc.select(query).first();
			if (element != null) {
				articleTitle = element.text();
			}

			// An image inside the head media takes priority over a video. The video is kept only
			// when no image matches, and a non-empty video selects the video template below.
			element = doc.select((String) map_list.get("headMedia")).first();
			if (element != null) {
				Document headMedia = Jsoup.parse(element.toString());
				headMedia.outputSettings().prettyPrint(false);
				element = headMedia.select((String) map_list.get("image")).first();
				if (element != null) {
					img = element.toString();
				} else {
					element = headMedia.select((String) map_list.get("video")).first();
					if (element != null)
						video = element.toString();
				}
			}

			// Falls back to the video container selector when the article selector matches
			// nothing.
			element = doc.select((String) map_list.get("article")).first();
			if (element == null)
				element = doc.select((String) map_list.get("videoContainer")).first();
			if (element != null) {
				article = element.toString();
				html = element.toString();
				doc = Jsoup.parse(html);
				doc.outputSettings().prettyPrint(false);
				// Tries each mp3 selector in order and stops at the first match; element stays
				// null if none match.
				for (String str : (ArrayList<String>) map_list.get("mp3")) {
					element = doc.select(str).first();
					if (element != null) break;
				}
				if (element != null) {
					// The link is taken from the href of the first anchor, else from the src of
					// the first audio tag, and is stored only when it ends with .mp3. The matched
					// mp3 block is then cut out of the article HTML.
					Element elementMp3 = doc.select("a").first();
					String mp3 = elementMp3 == null ? "" : elementMp3.attr("href");
					if (mp3 != null && mp3.endsWith(".mp3"))
						result.put("mp3", mp3);
					else {
						elementMp3 = doc.select("audio").first();
						mp3 = elementMp3 == null ? "" : elementMp3.attr("src");
						if (mp3 != null && mp3.endsWith(".mp3"))
							result.put("mp3", mp3);
					}
					if(mp3!=null)
						article = article.replace(element.toString(), "");
				}
			}

			if (article != null) {
				doc = Jsoup.parse(article);
				doc.outputSettings().prettyPrint(false);
				// Underlined elements whose HTML contains any configured replace string are
				// swapped for their plain text in the article.
				Elements elementsUnderline = doc.select((String) map_list.get("underline"));
				for (Element eleUnderline : elementsUnderline) {
					for (String str : (ArrayList<String>) map_list.get("replace")) {
						if (eleUnderline.toString().contains(str))
							article = article.replace(eleUnderline.toString(), eleUnderline.text());
					}
				}
			}
			
			// Replaces each paragraph that starts with a run of underscores and ends in __</p>
			// with an empty paragraph, until none is left. The loop ends because each replacement
			// removes the matched opening text.
			while(true){
				int index = article.indexOf("<p>__________");
				int index2 = article.indexOf("__</p>",index);
				if(index!=-1 && index2!=-1) {
					html = article.subSequence(index,index2+"__</p>".length()).toString();
					article = article.replace(html, "<p></p>");
				}else break;
			}
			

			// A found video selects the video template. The ###head###, ###title###, ###content###
			// and ###media-placeholder### markers are replaced with the extracted parts; a media
			// part left empty replaces its marker with nothing.
			inputStream=ctx.getAssets().open(video.equals("")? "voa.html" : "voaVideo.html");
			in = new InputStreamReader(inputStream, "UTF-8");
			out = new StringBuilder();
			while ((rsz = in.read(buf, 0, buf.length))>=0) {
				out.append(buf, 0, rsz);
			}
			in.close();
			html = out.toString();
			// fill the template
			html = html.replace("###head###", head);
			html = html.replace("###title###", articleTitle);
			if(article==null) article="";
			html = html.replace("###content###", article);
			if (video.equals("")) {
				html = html.replace("###media-placeholder###", img);
			}
			else {
				html = html.replace("###media-placeholder###", video);
			}
			result.put("html", html);
		}
		return result;
	}

	/**
	 * Queries a dictionary web service with the word URL-encoded as UTF-8. Any network or parse
	 * failure is logged and an empty Word is returned, so the result is never null.
	 */
	public static Word parseWord(String word) {
		Word result=null;

		try {
            String cReq = "https://api.pearson.com/v2/dictionaries/ldoce5/entries?headword=" + URLEncoder.encode(word, "utf8")
                            + "&apikey=YOUR_API_KEY";

            URL url = new URL(cReq);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			InputStream inputStream =connection.getInputStream();
			result=parseContent(inputStream, word);

		} catch (Exception e) {
            e.printStackTrace();
        }

		if(result==null) result=new Word();
		return result;

	}
	
	private static Word parseContent(InputStream input, String word) throws Exception {
		Reader in = new InputStreamReader(input, "UTF-8");
		char[] buf = new char[1024];
		int rsz;
		StringBuilder out = new StringBuilder();
		while ((rsz = in.read(buf, 0, buf.length))>=0) {
			out.append(buf, 0, rsz);
		}
		input.close();
		in.close();
		String p = out.toString();

		Word words=new Word();
		// Only results whose headword equals the word, ignoring case, become Dictionary entries.
		// The first sense of each supplies the definition and the first example.
		JSONObject jsonRecvd = new JSONObject(p);
        JSONArray array=jsonRecvd.getJSONArray("results");
        for(int i=0; i<array.length(); i++) {
            JSONObject r = array.getJSONObject(i);//may include other similar ", w, c ..." words.
            String headword=r.optString("headword");
            if(headword!=null && headword.toLowerCase().equals(word.toLowerCase())) {//find the original word
                Word.Dictionary dictionary=words.new Dictionary();

                // optString returns an empty string, not null, for a missing key, so these fields
                // receive empty text rather than staying unset.
                String part_of_speech=r.optString("part_of_speech");
                if(part_of_speech!=null) dictionary.speech=part_of_speech;

                JSONArray senses=r.optJSONArray("senses");
                if(senses!=null && senses.length()>0) {
                    JSONObject sense=senses.getJSONObject(0);//may include several ways, but we only need the first sense
                    JSONArray definition=sense.optJSONArray("definition");
                    if(definition!=null) {
                        String de=definition.optString(0);
                        if(de!=null) dictionary.definition = de;
                    }

                    JSONArray examples=sense.optJSONArray("examples");
                    if(examples!=null && examples.length()>0) {
                        sense= examples.getJSONObject(0);
                        String te=sense.optString("text");
                        if(te!=null) dictionary.example = te;
                    }

                    JSONArray pronunciations=r.optJSONArray("pronunciations");
                    if(pronunciations!=null) {
                        for(int j=0; j<pronunciations.length();j++) {
                            r=pronunciations.getJSONObject(j);
                            JSONArray audio=r.optJSONArray("audio");
                            if(audio!=null) {
                                for(int k=0; k<audio.length();k++) {
                                    r=audio.getJSONObject(k);
                                    // The first pronunciation audio whose lang mentions American
                                    // sets the voice URL, prefixed with the service host, and the
                                    // inner loops stop. voice is shared by the whole Word, so a
                                    // later matching result can overwrite it.
                                    if(r.optString("lang")!=null && r.optString("lang").contains("American")) {
                                        String url=r.optString("url");
                                        if(url!=null)words.voice="https://api.pearson.com"+url;
                                        break;
                                    }//audio may have several languages' pronunciation, we should select American
                                }
                            }
                            if(words.voice!=null) break;

                        }

                    }
                }
                words.dictionaries.add(dictionary);
            }
        }
		return words;
	}


    /**
     * Fills the ###content### marker of the voaSaved.html template with the description from
     * <body> through the last </body>. A description without <body> gives a start index of -1, and
     * substring throws.
     */
    public static String parseSavedHtml(Context context, String description) throws Exception {
        InputStream inputStream=context.getAssets().open("voaSaved.html");
        Reader in = new InputStreamReader(inputStream, "UTF-8");
        StringBuilder out = new StringBuilder();
        char[] buf = new char[1024];
        int rsz;
        while ((rsz = in.read(buf, 0, buf.length))>=0) {
            out.append(buf, 0, rsz);
        }
        inputStream.close();
        in.close();
        //keep only the "body" part
        int start = description.indexOf("<body>");
        int end = description.lastIndexOf("</body>")+"</body>".length();
        String article = description.substring(start, end);
        String readableVoa = out.toString().replace("###content###", article);
        return readableVoa;
    }




}
