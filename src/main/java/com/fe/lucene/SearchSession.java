package com.fe.lucene;

import java.io.StringReader;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;

/**
 * Searches one index. Every word of the query must match a word of the record, whole or as its
 * beginning; whole words and words of the key rank higher.
 */
public class SearchSession {

	private Logger log = Logger.getLogger(SearchSession.class);

	private MyIndexer indexer = null;

	public SearchSession(MyIndexer indexer) {
		this.indexer = indexer;
	}

	/**
	 * @param query free text typed by the user
	 * @param max most keys to return; 0 or less for all matches
	 * @return the keys of the matching records (String), best match first: security or contract
	 *         names, commodity codes, fundamental tickers, or scheduler ids; empty when nothing
	 *         matches or nothing has been indexed yet
	 * @throws Exception when lucene_index_folder is not set or the index cannot be read
	 */
	public Vector<String> results(String query, int max) throws Exception {
		Vector<String> keys = new Vector<String>();
		if (query == null || query.trim().equals("")) {
			return keys;
		}
		BooleanQuery luceneQuery = buildQuery(query);
		if (luceneQuery.clauses().size() == 0) {
			return keys;
		}

		Directory dir = indexer.openDirectory();
		try {
			if (!IndexReader.indexExists(dir)) {
				log.debug("results() no index yet for " + indexer.getIndexName());
				return keys;
			}
			IndexReader reader = IndexReader.open(dir);
			IndexSearcher searcher = new IndexSearcher(reader);
			try {
				int n = max > 0 ? max : Math.max(1, reader.maxDoc());
				TopDocs hits = searcher.search(luceneQuery, n);
				for (ScoreDoc hit : hits.scoreDocs) {
					keys.add(searcher.doc(hit.doc).get(MyIndexer.FIELD_KEY));
				}
			} finally {
				searcher.close();
				reader.close();
			}
		} finally {
			dir.close();
		}
		log.debug("results() " + indexer.getIndexName() + " query:" + query + " hits:" + keys.size());
		return keys;
	}

	/**
	 * The query text goes through the index analyzer, so it is never parsed as query syntax.
	 */
	private BooleanQuery buildQuery(String query) throws Exception {
		BooleanQuery all = new BooleanQuery();
		TokenStream ts = indexer.getAnalyzer().tokenStream(MyIndexer.FIELD_CONTENT, new StringReader(query));
		CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
		ts.reset();
		while (ts.incrementToken()) {
			String word = term.toString();

			BooleanQuery oneWord = new BooleanQuery();
			TermQuery name = new TermQuery(new Term(MyIndexer.FIELD_NAME, word));
			name.setBoost(4f);
			oneWord.add(name, BooleanClause.Occur.SHOULD);
			TermQuery content = new TermQuery(new Term(MyIndexer.FIELD_CONTENT, word));
			content.setBoost(2f);
			oneWord.add(content, BooleanClause.Occur.SHOULD);
			oneWord.add(new PrefixQuery(new Term(MyIndexer.FIELD_NAME, word)), BooleanClause.Occur.SHOULD);
			oneWord.add(new PrefixQuery(new Term(MyIndexer.FIELD_CONTENT, word)), BooleanClause.Occur.SHOULD);

			all.add(oneWord, BooleanClause.Occur.MUST);
		}
		ts.end();
		ts.close();
		return all;
	}
}
