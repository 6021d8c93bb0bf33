/*
 * Keeps a descending high-score table for each stage, where each entry is a score plus three extra
 * integers. Each stage is stored in its own private file as lines of four comma-separated numbers.
 * The constructor allocates stage_max tables of rank_max zeroed entries and loads any saved files
 * over them right away. Callers then read entries through v0 to v3, add results with insert, and
 * must call save to write changes back.
 */
package com.brirator.magicalrays;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RankingManager
{
	Context context;
	/**
	 * Parallel arrays indexed by rank, so index i across all four arrays forms one entry, and all
	 * four always have the same length.
	 */
	public final class RankingData
	{
		int [] scores;
		int [] param1s;
		int [] param2s;
		int [] param3s;
		public RankingData(int max){
			scores = new int[max];
			param1s = new int[max];
			param2s = new int[max];
			param3s = new int[max];
			for(int i=0; i<max; i++){
				param1s[i] = param2s[i] = param3s[i] = scores[i] = 0;
			}
		}
		/**
		 * Overwrites one slot without reordering, so the caller is responsible for keeping the
		 * descending order; out-of-range indices are ignored.
		 */
		public void set(int i, int score, int param1, int param2, int param3){
			if(i<0 || i>=scores.length) return;
			scores[i] = score;
			param1s[i] = param1;
			param2s[i] = param2;
			param3s[i] = param3;
		}
		// inserts the entry before the first score that is not higher and shifts the rest down; returns its rank or -1
		public int insert(int score, int param1, int param2, int param3){
			// The new entry is carried down the table: each slot whose score is not higher than
			// the carried one swaps with it, and in a descending table every later slot then swaps
			// too. With scores 50,30,10 and a new 30, slot 1 takes the new 30, slot 2 takes the
			// old 30, the 10 falls off the end, and 1 is returned.
			int tmp_score = score, tmp_param1 = param1, tmp_param2 = param2, tmp_param3 = param3;
			int rank = -1;
			for(int i=0, len=scores.length; i<len; i++){
				if(scores[i]<=tmp_score){
					int tmp;
						tmp = scores[i]; scores[i] = tmp_score; tmp_score = tmp;
						tmp = param1s[i]; param1s[i] = tmp_param1; tmp_param1 = tmp;
						tmp = param2s[i]; param2s[i] = tmp_param2; tmp_param2 = tmp;
						tmp = param3s[i]; param3s[i] = tmp_param3; tmp_param3 = tmp;
					if(rank==-1) rank = i;
				}
			}
			return rank;
		}
	}
	RankingData[] data;
	
	public RankingManager(Context context_, int stage_max, int rank_max){
		context = context_;
		data = new RankingData[stage_max];
		for(int i=0; i<stage_max; i++) data[i] = new RankingData(rank_max);
		load();
	}
	/**
	 * Each of the four getters returns 0 for an out-of-range stage or rank, which looks the same
	 * as an empty slot.
	 */
	public int v0(int stage, int rank){
		if(stage<0 || stage>=data.length || rank<0 || rank>=data[stage].scores.length) return 0;
		return data[stage].scores[rank];
	}
	public int v1(int stage, int rank){
		if(stage<0 || stage>=data.length || rank<0 || rank>=data[stage].param1s.length) return 0;
		return data[stage].param1s[rank];
	}
	public int v2(int stage, int rank){
		if(stage<0 || stage>=data.length || rank<0 || rank>=data[stage].param2s.length) return 0;
		return data[stage].param2s[rank];
	}
	public int v3(int stage, int rank){
		if(stage<0 || stage>=data.length || rank<0 || rank>=data[stage].param3s.length) return 0;
		return data[stage].param3s[rank];
	}
	public void set(int stage, int rank, int score, int param1, int param2, int param3){
		if(stage<0 || stage>=data.length) return;
		data[stage].set(rank, score, param1, param2, param3);
	}
	public int insert(int stage, int score, int param1, int param2, int param3){
		return (stage<0 || stage>=data.length)? -1 : data[stage].insert(score, param1, param2, param3);
	}
	public void save(){
		for(int i=0; i<data.length; i++)
		{
			String filedata = "";
			// The file name depends only on the stage index, so tables are matched to files by
			// position.
			String filename = "ranking"+i+".dat";
			int rank_num = data[i].scores.length;
			for(int j=0; j<rank_num; j++)
				filedata += data[i].scores[j]+","+data[i].param1s[j]+","+data[i].param2s[j]+","+data[i].param3s[j]+"\n";
			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				fileOutputStream.write(filedata.getBytes("UTF-8"));
				// Write errors are ignored and the loop still moves on to the next stage.
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}
	public void load(){
		for(int i=0; i<data.length; i++){
			String filename = "ranking"+i+".dat";
			if(context.getFileStreamPath(filename).exists()){
				try {
					FileInputStream fileInputStream = context.openFileInput(filename);
					byte[] buf = new byte[fileInputStream.available()];
					fileInputStream.read(buf);
					fileInputStream.close();
					String[] row = new String(buf).split("\n");
					int rank = data[i].scores.length;
					// Rows beyond the table size are ignored, and a row with fewer than four
					// fields leaves its slot unchanged.
					for(int j=0; j<rank && j<row.length; j++){
						String[] col = row[j].split(",");
						if(col.length>=4)
							data[i].set(j,
								Integer.parseInt(col[0]),
								Integer.parseInt(col[1]),
								Integer.parseInt(col[2]),
								Integer.parseInt(col[3])
							);
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
	}
}
