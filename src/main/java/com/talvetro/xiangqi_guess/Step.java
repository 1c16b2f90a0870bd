/*
 * Record of one move from (x0, y0) to (x1, y1), with display and bookkeeping fields.
 */
package com.talvetro.xiangqi_guess;

import java.util.Vector;

class Step {
	int x0, y0, x1, y1;

	/**
	 * 如果当前行棋之前计算不一致， 那么就记录在这里
	 */
	Vector<Step> stepLog;
	
	public boolean enable = false;
	/** 这个走法的说明 */
	String comment;
	/**
	 * ifDrawHint属性代表是否要画出箭头 0-不画 1-画在起点，2-画在起点和终点
	 */
	public int ifDrawHint = 0;
	/** count如果大于1，代表这步棋在colectStep中算过了。不用再算了 */
	int count;

	/**
	 * Copies only the enabled flag and the coordinates; comment, ifDrawHint, count and stepLog
	 * keep their defaults in the copy.
	 */
	@Override
	public Step clone() {
		Step step = new Step();
		step.enable = enable;
		step.x0 = x0;
		step.y0 = y0;
		step.x1 = x1;
		step.y1 = y1;
		return step;

	}
}
