package com.fe.lucene;

import com.fe.Config;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The index of one kind of record: the folder <lucene_index_folder>/<kind>, the analyzer, and the
 * writes to it. One document per record, found again by its key.
 */
public class MyIndexer {

	static final Version VERSION = Version.LUCENE_36;

	/** Stored, not analyzed: the record key returned by searches. */
	static final String FIELD_KEY = "key";

	/** Analyzed key, so that a match on the name ranks first. */
	static final String FIELD_NAME = "name";

	/** Analyzed text of everything collected for the record. */
	static final String FIELD_CONTENT = "content";

	/** One lock per index folder: Lucene allows a single writer at a time. */
	private static ConcurrentHashMap<String, Object> writeLocks = new ConcurrentHashMap<String, Object>();

	private Logger log = Logger.getLogger(MyIndexer.class);

	private String indexName = null;

	/**
	 * @param indexName one of the LuceneCrawler.INDEX_* constants
	 */
	public MyIndexer(String indexName) {
		this.indexName = indexName;
	}

	String getIndexName() {
		return indexName;
	}

	/**
	 * @return the folder of this index, from the setting lucene_index_folder
	 * @throws Exception when the setting is missing
	 */
	File getIndexFolder() throws Exception {
		String root = Config.getString("lucene_index_folder");
		if (root == null || root.equals("")) {
			throw new Exception("lucene_index_folder is not set");
		}
		return new File(root, indexName);
	}

	Directory openDirectory() throws Exception {
		return FSDirectory.open(getIndexFolder());
	}

	/**
	 * No stop words: tickers and codes such as "IT" or "AT" must stay searchable.
	 */
	Analyzer getAnalyzer() {
		return new StandardAnalyzer(VERSION, CharArraySet.EMPTY_SET);
	}

	/**
	 * Writes the record, replacing the document with the same key.
	 */
	void addOrUpdate(TickerIndexRecord record) throws Exception {
		Document doc = new Document();
		doc.add(new Field(FIELD_KEY, record.getKey(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_NAME, record.getKey(), Field.Store.NO, Field.Index.ANALYZED));
		doc.add(new Field(FIELD_CONTENT, record.getKey() + "\n" + record.getTokens(), Field.Store.NO,
				Field.Index.ANALYZED));
		write(record.getKey(), doc);
	}

	/**
	 * Removes the document with this key, if any.
	 */
	void delete(String key) throws Exception {
		write(key, null);
	}

	private void write(String key, Document doc) throws Exception {
		File folder = getIndexFolder();
		synchronized (lockFor(folder)) {
			if (!folder.exists() && !folder.mkdirs()) {
				throw new Exception("Cannot create index folder " + folder.getAbsolutePath());
			}
			Directory dir = FSDirectory.open(folder);
			IndexWriter writer = null;
			try {
				IndexWriterConfig conf = new IndexWriterConfig(VERSION, getAnalyzer());
				conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
				conf.setWriteLockTimeout(10000);
				writer = new IndexWriter(dir, conf);
				if (doc != null) {
					writer.updateDocument(new Term(FIELD_KEY, key), doc);
				} else {
					writer.deleteDocuments(new Term(FIELD_KEY, key));
				}
				writer.close();
				writer = null;
			} finally {
				if (writer != null) {
					try {
						writer.rollback();
					} catch (Exception e) {
						log.error("Error while closing index " + indexName + " MSG:" + e.getMessage());
					}
				}
				dir.close();
			}
		}
	}

	private static Object lockFor(File folder) {
		String path = folder.getAbsolutePath();
		Object lock = writeLocks.get(path);
		if (lock == null) {
			writeLocks.putIfAbsent(path, new Object());
			lock = writeLocks.get(path);
		}
		return lock;
	}
}
