/*
 * Thread that sends one HTML message over SMTPS. Callers set recipients with setTo and content
 * with setTemplate, then start the thread. run renders the template into message and subject,
 * connects with host, user and password from Config, sends, and logs the recipients and subject.
 * Errors are printed, not thrown.
 */
package com.fe.email;

import com.fe.Config;
import com.sun.mail.smtp.SMTPTransport;

import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class SendMail extends Thread {
	Logger log=Logger.getLogger(SendMail.class);
	private String message=null;
	private String subject=null;
	private String template=null;
	private Map data=null;
	private Address[] to=null;
	private String recipients=null;

	/**
	 * Copies only message, subject and the parsed addresses; template, data and the raw recipient
	 * string are left null.
	 */
	private SendMail (SendMail mail){
		this.message=mail.message;
		this.subject=mail.subject;
		this.to=mail.to;
	}

	public SendMail () {
	}

	public void setTemplate(String template, Map map){
		this.template=template;
		this.data=map;
	}

	/**
	 * Splits on commas. When a token's InternetAddress constructor throws, i is stepped back so
	 * the next valid address takes that slot, and the array is then cut to the valid count.
	 */
	public void setTo(String to){
		this.recipients=to;
	 	StringTokenizer st=new StringTokenizer(to, ",");
	 	this.to=new Address[st.countTokens()];
	 	int i=0;
	 	while(st.hasMoreElements()){		 		 
	 		try{
	 			this.to[i++]=new InternetAddress(st.nextToken());
	 		} catch (Exception e){
	 			i--;
	 			continue;
	 		}
	 	}
	 	this.to=java.util.Arrays.copyOf(this.to, i);
	}

	@Override
	public void run(){		


		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtps");
		props.put("mail.smtps.auth", "true");
		Session session = Session.getDefaultInstance(props);

		SMTPTransport transport = null;
		try {
			// A non-empty template replaces both message and subject before sending.
			if(this.template!= null && !this.template.equals("")){
				TemplateParser parser=new TemplateParser(this.template, this.data);
				this.message=parser.parseTemplate();
				this.subject=parser.getSubject();
			}
			transport = (SMTPTransport) session.getTransport("smtps");
			transport.connect(Config.getString("smtp.server.host"), Config.getString("smtp.server.user"),  Config.getString("smtp.server.password"));
			MimeMessage mimeMessage = new MimeMessage(session);
			mimeMessage.setHeader("X-Mailer", "MAP-X:header");
			mimeMessage.setSubject(subject, "UTF-8");
			mimeMessage.setContent(message, "text/html");
			transport.sendMessage(mimeMessage,to);
			// Reached only when sendMessage returned without throwing, so the log lists only sends
			// that succeeded.
			EmailLogs.log("To:"+this.recipients+" "+"Subj:"+this.subject);
		} catch (Exception e){
			e.printStackTrace();			
		} finally{
			// Errors while closing are ignored so they cannot hide an earlier failure.
			try{ if (transport != null) transport.close(); } catch (Exception e1){}
		}
	}
}
