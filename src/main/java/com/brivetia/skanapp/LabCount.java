/*
 * Tracks one Lab color sample: its components, a hit count, the first and last x,y, and an RGB
 * value set separately. makeKey puts colors into buckets. deltaECieLab gives the plain Euclidean
 * distance used by isSimilar, where a distance equal to the threshold counts as similar.
 */
package com.brivetia.skanapp;

class LabCount {	
	private double mLab[] = new double[]{0.0, 0.0, 0.0};
	private int mCount = 0;
	private int mX;
	private int mY;
	private int mR;
	private int mG;
	private int mB;
	private int mXLast;
	private int mYLast;
	
	/**
	 * Copies the first three entries, so later changes to the caller's array leave this object
	 * unchanged.
	 */
	public LabCount(double[] lab, int count, int x, int y){
		System.arraycopy(lab, 0, mLab, 0, 3);
		mCount = count;
		mX = x;
		mY = y;
	}

	public  void setRGB(int r, int g, int b){
		mR = r;
		mG = g;
		mB = b;
	}
	
	public  int getR() { return mR; }
	public  int getG() { return mG; }
	public  int getB() { return mB; }
	public String getKey(){
		return makeKey(mLab);
	}
	public boolean isSimilar(double[] lab, double errorThreshold){
		return (deltaECieLab(lab, mLab) <= errorThreshold);
	}
	public boolean isSimilar(LabCount lab, double errorThreshold){
		return (deltaECieLab(lab, this) <= errorThreshold);
	}
	public double getL(){
		return mLab[0];
	}
	public double geta(){
		return mLab[1];
	}
	public double getb(){
		return mLab[2];
	}
	
	public void setL(double newL) {
		mLab[0] = newL;
	}
	public void seta(double newa) {
		mLab[1] = newa;
	}
	public void setb(double newb) {
		mLab[2] = newb;
	}

	/**
	 * Keeps the constructor's x,y and overwrites only the last position; returns the running
	 * total.
	 */
	public int addCount(int count, int x, int y) {
		mCount += count;
		mXLast = x;
		mYLast = y;
		return mCount;
	}
	public int getY(){
		return mY;
	}
	public int getYLast(){
		return mYLast;
	}
	public int getCount(){
		return mCount;
	}
	
	/**
	 * Truncates each component to int, then divides by 16, rounding toward zero: (53.2, 80.1,
	 * -20.0) gives "3.5.-1".
	 */
	public static String makeKey(double lab[]){
		return String.format("%d.%d.%d", 
				((int)lab[0])/16, ((int)lab[1])/16, ((int)lab[2])/16);
	}
	/**
	 * Example: (50,0,0) and (53,4,0) give sqrt(9+16+0) = 5.
	 */
	public static double deltaECieLab(double[] lab1, double[] lab2){
		return (Math.sqrt(
				(lab2[0] - lab1[0]) * (lab2[0] - lab1[0])
					+ (lab2[1] - lab1[1]) * (lab2[1] - lab1[1])
					+ (lab2[2] - lab1[2]) * (lab2[2] - lab1[2])
				));
	}
	public static double deltaECieLab(LabCount lab1, LabCount lab2){
		return (Math.sqrt(
				(lab2.getL() - lab1.getL()) * (lab2.getL() - lab1.getL())
					+ (lab2.geta() - lab1.geta()) * (lab2.geta() - lab1.geta())
					+ (lab2.getb() - lab1.getb()) * (lab2.getb() - lab1.getb())
				));
	}
	
}
