package com.fe.lucene;

import org.apache.log4j.Logger;

/**
 * Builds and updates the search index of one kind of record. Each call of index(key) reads that
 * one record from the database through the kind's token collector and writes it to the index; a
 * record that no longer exists in the database is removed from the index.
 */
public class LuceneCrawler {

	/**
	 * Securities of security_info; the key is the security name.
	 */
	public static final String INDEX_TABLE_SECURITY = "security";

	/**
	 * Contracts of contract_info; the key is the contract name.
	 */
	public static final String INDEX_TABLE_CONTRACT = "contract";

	/**
	 * Commodities of commodity_info; the key is the commodity code.
	 */
	public static final String INDEX_TABLE_COMMODITY = "commodity";

	/**
	 * Fundamental tickers and their user defined fields; the key is the ticker.
	 */
	public static final String INDEX_TABLE_FUNDAMENTAL_TICKR = "fundamental_ticker";

	/**
	 * Scheduler tasks; the key is the scheduler id.
	 */
	public static final String INDEX_SCHEDULER = "scheduler";

	private Logger log = Logger.getLogger(LuceneCrawler.class);

	private String indexName = null;

	/**
	 * @param indexName one of the INDEX_* constants
	 */
	public LuceneCrawler(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * Indexes one record again, or removes it from the index when it is gone from the database.
	 *
	 * @param key security name, contract name, commodity code, fundamental ticker or scheduler
	 *            id, as the index kind expects
	 * @throws Exception when the kind has no collector or the database or index fails
	 */
	public void index(String key) throws Exception {
		if (key == null || key.trim().equals("")) {
			log.debug("index() called without key for " + indexName);
			return;
		}
		TickerIndexRecord record = new TickerIndexRecord();
		record.setTablename(indexName);
		record.setKey(key.trim());

		TokenCollectorFactory.TokenCollector collector = TokenCollectorFactory.getTokenCollector(record);
		if (collector == null) {
			throw new Exception("No search index available for " + indexName + " (is lucene_index_folder set?)");
		}

		MyIndexer indexer = new MyIndexer(indexName);
		if (collector.collect(record)) {
			indexer.addOrUpdate(record);
			log.debug("indexed " + indexName + ":" + record.getKey());
		} else {
			indexer.delete(record.getKey());
			log.debug("removed from index " + indexName + ":" + record.getKey());
		}
	}
}
