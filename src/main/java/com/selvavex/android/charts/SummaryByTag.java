package com.selvavex.android.charts;

import com.selvavex.android.util.SelvavexEnumerations;

/**
 * Average reading per tag, one slot per entry of SelvavexEnumerations.TAGS; a slot stays null
 * until data is added for it.
 */
public class SummaryByTag {

	private Tag[] tags = new Tag[SelvavexEnumerations.TAGS.length];

	public void addTagData(int index, String name, float avg) {
		tags[index] = new Tag(name, avg);
	}

	public Tag[] getTagData() {
		return tags;
	}

	public static class Tag {

		private String name;
		private float avg;

		Tag(String name, float avg) {
			this.name = name;
			this.avg = avg;
		}

		public float getAvg() {
			return avg;
		}
	}
}
