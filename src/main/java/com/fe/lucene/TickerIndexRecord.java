package com.fe.lucene;

/**
 * One record to index: the index kind (tablename), the record's key and the words collected for
 * it from the database.
 */
public class TickerIndexRecord {

	private String tablename = null;

	private String key = null;

	private StringBuilder tokens = new StringBuilder();

	public TickerIndexRecord() {
	}

	public String getTablename() {
		return tablename;
	}

	/**
	 * @param tablename one of the LuceneCrawler.INDEX_* constants
	 */
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Adds a text to the searchable content; null and blank texts are ignored.
	 */
	public void addToken(String token) {
		if (token != null && !token.trim().equals("")) {
			tokens.append(token.trim()).append('\n');
		}
	}

	/**
	 * @return all texts added, one a line
	 */
	public String getTokens() {
		return tokens.toString();
	}
}
