/*
 * A value object for one vocable whose fields are set only by the constructor, read by id or by
 * the name of the word column a caller shows.
 */
package com.solrinix.vocabletrainerpro.model;

/**
 * One vocable of a queue block: its row id and both words.
 */
public class VocableEntry {

	private Long id;
	private String word1;
	private String word2;

	public VocableEntry(Long id, String word1, String word2) {
		this.id = id;
		this.word1 = word1;
		this.word2 = word2;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Returns the word stored under the column name "Word1" or "Word2".
	 */
	public String getWord(String column) {
		// Any name other than exactly "Word2", null included, yields word1; calling equals on the
		// literal keeps a null name from throwing.
		return "Word2".equals(column) ? word2 : word1;
	}
}
