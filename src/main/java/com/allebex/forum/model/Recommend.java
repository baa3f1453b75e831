/*
 * A user who liked a thread. equals and hashCode use only uid, so two entries with uid 7 and
 * different usernames are equal, and List.contains or a HashSet treats them as one.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 赞过帖子的用户；按 uid 判断是否同一人
 */
public class Recommend implements Serializable {
	private int uid;
	private String username;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Recommend)) {
			return false;
		}
		return uid == ((Recommend) o).uid;
	}

	@Override
	public int hashCode() {
		return uid;
	}
}
