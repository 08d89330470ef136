package net.eltero.goim.serverbrowser.masterserverprovider.hlsw;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	
	/**
	 * Takes a string and splits it up into the different arguments, depending on whitespaces and escapings.
	 * 
	 * @param line the string to split
	 * @return the arguments
	 */
	static public String[] splitArguments(String line) {
		// For example, `a "b c" d\"` gives [a, b c, d"]. Only spaces separate arguments; tabs do
		// not.
		List<String> args = new ArrayList<String>();
		
		StringBuffer arg = new StringBuffer();
		boolean quoted = false;
		boolean escaped = false;

		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			
			if (escaped) {
				if (c == 't') {
					// tab
					arg.append('\t');
				} else if (c == 'n') {
					// newline
					arg.append('\n');
				} else if (c == 'r') {
					// carriage return
					arg.append('\r');
				} else if ((c >= '0') && (c <= '9')) {
					// an escaped character code of two digits; a lone digit at the end is one
					char escapedchar = (char)(c - '0');
					if (i + 1 < line.length()) {
						c = line.charAt(++i);
						escapedchar = (char)(escapedchar*10 + (c - '0'));
					}
					arg.append(escapedchar);
				} else {
					// Any other character gets simply escaped.
					arg.append(c);
				}
				escaped = false;
				continue;
			}
			
			switch (c) {
			case '\\':
				escaped = true;
				continue;
			case '"':
				quoted = (!quoted);
				// An opening quote does not end the current argument, so `x"y z"` gives `xy z`. A
				// closing quote always ends one, so `""` gives an empty argument.
				if (quoted) continue;
				/* FALL-THROUGH */
			case ' ':
				if (quoted) break;
				// Runs of spaces never produce empty arguments.
				if ((c == ' ') && (arg.length() <= 0)) continue;
				args.add(arg.toString());
				arg.setLength(0);
				continue;
			}
			
			arg.append(c);
		}
		
		// Text after an unclosed quote is still returned. A trailing lone backslash is dropped.
		if (arg.length()>0) {
			args.add(arg.toString());
		}
		
		return args.toArray(new String[args.size()]);
	}
}
