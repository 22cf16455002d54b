/*
 * Picks items at random in proportion to their weights: add keys each item by the running weight
 * total, and next draws a value in [0, total) and returns the ceiling entry.
 */
package kd.imc.bds.common.utils;

import java.security.SecureRandom;
import java.util.TreeMap;

public class WeightedRandom<T>
{
  private final TreeMap<Double, T> map = new TreeMap();
  private double total = 0.0D;
  private final SecureRandom random;
  public WeightedRandom(){
	  this.random = new SecureRandom();
  }
  public void add(T key, double weight) {
    if(weight <=0 ) return;
    this.total += weight;
    this.map.put(Double.valueOf(this.total), key);
  }
  public T next()
  {
    double value = this.random.nextDouble() * this.total;
    return this.map.ceilingEntry(Double.valueOf(value)).getValue();
  }
}
