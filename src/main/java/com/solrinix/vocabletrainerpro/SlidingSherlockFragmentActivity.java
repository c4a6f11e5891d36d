/*
 * Adds no members, so it behaves exactly as VocableOptionsActivity.
 */
package com.solrinix.vocabletrainerpro;

public class SlidingSherlockFragmentActivity extends VocableOptionsActivity {

}
