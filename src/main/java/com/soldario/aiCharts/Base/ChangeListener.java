package com.soldario.aiCharts.Base;

/**
 * Receives the change types that ChartEngine.notifyChanged sends.
 */
interface ChangeListener {
	void onNotify(int changeType);
}
