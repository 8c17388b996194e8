/*
 * Records an error and tells the user: logger writes the stack trace of any given throwable to
 * logs/<current millis>.err through write, then shows a message box with the given text, or with
 * the throwable's toString when the text is null.
 */
package com.dortaro.educloud.tools.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;

/**
 * 出错弹出框
 */
public class LoggerDialog {
	
	private static LoggerDialog logger=null;
	
	private String logdir="logs/";
	
	private LoggerDialog() {
	}
	
	public static void logger(Throwable exp,String error) {
		if(logger==null) {
			logger=new LoggerDialog();
		}
		if(exp!=null) {
			logger.write(exp);
		}
		if(error==null) {
			error=exp.toString();
		}
		JOptionPane.showMessageDialog(null, error);
	}
		
	public void write(Throwable exp) {
		PrintStream fw=null;
		try{
			if(exp!=null) {
				File file=new File(logdir+System.currentTimeMillis()+".err");
				// Any failure here, such as a missing logs directory, is swallowed and nothing is
				// written.
				file.createNewFile();
				fw=new PrintStream(new FileOutputStream(file));
				exp.printStackTrace(fw);
			}
		}catch(Exception e) {
			
		}finally {
			if(fw!=null) {
				try {
					fw.close();
				} catch (Exception e) {}
			}
		}
	}

}
