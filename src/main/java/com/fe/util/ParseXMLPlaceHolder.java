package com.fe.util;

import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseXMLPlaceHolder {
 private String template;

 /**
  * a ParseXMLPlaceHolder initializes itself with the template to be processed.
  *
  * @param template the template string
  */

 public ParseXMLPlaceHolder(String template) {
     this.template = template;
 }

 protected ParseXMLPlaceHolder() {};

 /*
  * the syntax for placeholders is [[name]].
  */

 /**
  * reurns a list of placeholders that are used
  * in tag attribute.
  *
  * @return Vector of placeholders (string)
  */

 public Vector getAttributePH() {
  Vector placeHolders =new Vector();
  String pattern = "\\\"\\[\\[(.*?)\\]\\]\\\"";
  Pattern p = Pattern.compile(pattern,Pattern.DOTALL);
  Matcher m= p.matcher(template);
  while (m.find()) {
   String placeHolderName = m.group(1);
   if (!placeHolders.contains(placeHolderName)) {
       placeHolders.add(placeHolderName);
   }
  }
  return placeHolders;
 } // end of getAttributePH()


 /**
  * reurns a list of placeholders that are used
  * in tag elements.
  *
  * @return Vector of placeholders (string)
  *
  */

 public Vector getElementPH() {
  Vector placeHolders =new Vector();
  String pattern = "\\[\\[(.*?)\\]\\]";
  Pattern p = Pattern.compile(pattern,Pattern.DOTALL);
  Matcher m= p.matcher(template);
  while (m.find()) {
   String placeHolderName = m.group(1);
   if (!placeHolders.contains(placeHolderName)) {
       placeHolders.add(placeHolderName);
   }
  }
  placeHolders.removeAll(this.getAttributePH());
  return placeHolders;
    } // end of getElementPH()


 /**
  * replace the placeholders with the result and return the output string.
  *
  * @param map  a map with all the placeholders as key and corresponding
  *           value.
  * @return  the final xml file as a string.
  */
 public String parse(Map map){

  StringBuffer sb = new StringBuffer();
  String pattern = "\\[\\[(.*?)\\]\\]";
  Pattern p = Pattern.compile(pattern,Pattern.DOTALL);
  Matcher m= p.matcher(template);
  while (m.find()) {
   String placeHolderName = m.group(1);
         if (map.get(placeHolderName)!=null) {
          String actualString = map.get(placeHolderName).toString();
   if (actualString==null) {
    m.appendReplacement(sb,"");}
   else {m.appendReplacement(sb,Matcher.quoteReplacement(actualString));}
         }else{
         m.appendReplacement(sb,"");
         }
        }
  m.appendTail(sb);
  return (sb.toString());
    } // end of parse(Map map)
 
private String replaceNewValues(String template1, Map map){
  StringBuffer sb = new StringBuffer();
 String pattern = "\\[\\[(.*?)\\]\\]";
 Pattern p = Pattern.compile(pattern,Pattern.DOTALL);
 Matcher m= p.matcher(template1);
 while (m.find()) {
  String placeHolderName = m.group(1);
        if (map.get(placeHolderName)!=null) {
         String actualString = map.get(placeHolderName).toString();
  if (actualString==null) {
   m.appendReplacement(sb,"");}
  else {m.appendReplacement(sb,Matcher.quoteReplacement(actualString));}
        }else{
        m.appendReplacement(sb,"");
        }
       }
 m.appendTail(sb);
 return (sb.toString());
  }
 
 
}
