/*
 * EditArea syntax of R. Served by com.fe.servlet.RSyntaxServlet, which puts the quoted names of
 * the R functions stored in r_function in place of the myfunctions placeholder.
 */
editAreaLoader.load_syntax["r"] = {
	'DISPLAY_NAME' : 'R'
	,'COMMENT_SINGLE' : {1 : '#'}
	,'COMMENT_MULTI' : {}
	,'QUOTEMARKS' : {1: "'", 2: '"', 3: '`'}
	,'KEYWORD_CASE_SENSITIVE' : true
	,'KEYWORDS' : {
		'statements' : ['if', 'else', 'repeat', 'while', 'function', 'for', 'in', 'next', 'break', 'return']
		,'constants' : ['TRUE', 'FALSE', 'NULL', 'NA', 'Inf', 'NaN', 'T', 'F']
		,'myfunctions' : [ [[myfunctions]] ]
	}
	,'OPERATORS' : ['<-', '<<-', '->', '=', '+', '-', '*', '/', '^', '%', '<', '>', '!', '&', '|', '~', '$', '@', ':']
	,'DELIMITERS' : ['(', ')', '[', ']', '{', '}']
	,'STYLES' : {
		'COMMENTS' : 'color: #008000;'
		,'QUOTESMARKS' : 'color: #800000;'
		,'KEYWORDS' : {
			'statements' : 'color: #0000FF;'
			,'constants' : 'color: #800080;'
			,'myfunctions' : 'color: #FF6600; font-weight: bold;'
		}
		,'OPERATORS' : 'color: #000080;'
		,'DELIMITERS' : 'color: #000000;'
	}
};
