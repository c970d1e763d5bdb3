/*
 * Holds per-weekday statistics (average, minimum, maximum and standard deviation) in seven slots
 * indexed 0 to 6.
 */
package com.selvavex.android.charts;

import android.util.Log;

public class SummaryByDay {
	
	private DayData[] days = new DayData[7];
	
	public void setDataForDay(int index, float avg, int min, int max, float stdDev) {
		// Indexes outside 0 to 6 are ignored without error.
		if(index<0||index>6)
			return;
		
		DayData d = new DayData();
		d.setAvg(avg);
		d.setMin(min);
		d.setMax(max);
		d.setStdDev(stdDev);
		
		Log.d("Teldroid", "index " + index);
		days[index] = d;
	}
	
	public DayData getDataForDay(int index) {
		// An unset slot returns a new all-zero DayData rather than null; an index outside 0 to 6
		// throws ArrayIndexOutOfBoundsException.
		return (days[index]==null?new DayData():days[index]);
	}
	
	public class DayData {
		
		private float avg=0.0f;
		private int min=0;
		private int max=0;
		private float stdDev=0.0f;
		
		public float getAvg() {
			// Rounds to one decimal: 4.26 becomes 42.6, rounds to 43, and gives 4.3.
			return Math.round(avg*10.0f)/10.0f;
		}
		
		public void setAvg(float avg) {
			this.avg = avg;
		}
		
		public int getMin() {
			return min;
		}
		
		public void setMin(int min) {
			this.min = min;
		}
		
		public int getMax() {
			return max;
		}
		
		public void setMax(int max) {
			this.max = max;
		}
		
		public float getStdDev() {
			return Math.round(stdDev*10.0f)/10.0f;
		}
		
		public void setStdDev(float stdDev) {
			this.stdDev = stdDev;
		}
	}

}
