/*
 * Reads a text file line by line, rewrites each line with tokenize, and writes all results to a
 * second file. The input and output paths are fixed relative paths.
 */
package com.quavador.nameparse.IKAnalyzer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class IKAnalyzerDemo {

	public static void main(String[] args) throws IOException {
		StringBuffer sb = new StringBuffer("");
		String str;
		FileReader fr = new FileReader("data/src/test.all.txt");
		BufferedReader br = new BufferedReader(fr);
		IKAnalyzerDemo ik = new IKAnalyzerDemo();
		
		while((str = br.readLine())!=null){
			sb.append(ik.tokenize(str));
			sb.append('\n');
		}
		br.close();
		fr.close();
		
		FileWriter fw = new FileWriter("data/result/result.txt");
		BufferedWriter bw = new BufferedWriter(fw);
		bw.write(sb.toString());
		bw.close();
		fw.close();

	}

	/**
	 * Drops every plain space character and follows each remaining character with one space, so
	 * "ab c" becomes "a b c ". Tabs and other whitespace are kept as characters.
	 */
	public static String tokenize(String str){
		
		String IKtoken = "";
		for(int i=0;i<str.length();i++){
			if(str.charAt(i)!=' '){
				IKtoken = IKtoken+str.charAt(i);
				IKtoken = IKtoken+" ";
			}
		}
		return IKtoken;
	}

}
