package app.core.model;

/**
 * One labelled row of the statistics card.
 */
public class StatisticRow {
	public String label;
	public String value;
}
