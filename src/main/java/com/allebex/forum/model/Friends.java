package com.allebex.forum.model;

/**
 * 附近的人
 */
public class Friends {
}
