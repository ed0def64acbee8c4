/*
 * Groups four figures: trip count, distance, rating and ranking. All four are boxed numbers, so a
 * figure that was never set stays null instead of reading as zero. Instances come from the empty
 * constructor plus setters or from the four-argument constructor.
 */
package com.lanberen.siga.model;

public class Metrics {
    private Integer trips;
    /**
     * Long rather than Integer, so values beyond the int range fit; no unit is fixed here.
     */
    private Long distance;
    private Double rating;
    private Integer ranking;

    public Metrics() {

    }
    /**
     * Argument order is trips, distance, rating, ranking; a null for any of them is stored as is,
     * and toString then prints null for it.
     */
    public Metrics(Integer trips, Long distance, Double rating, Integer ranking) {
        this.trips = trips;
        this.distance = distance;
        this.rating = rating;
        this.ranking = ranking;
    }

    public Integer getTrips() {
        return trips;
    }

    public void setTrips(Integer trips) {
        this.trips = trips;
    }

    public Long getDistance() {
        return distance;
    }

    public void setDistance(Long distance) {
        this.distance = distance;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public Integer getRanking() {
        return ranking;
    }

    public void setRanking(Integer ranking) {
        this.ranking = ranking;
    }

    @Override
    public String toString() {
        return "Metrics{" +
                "trips=" + trips +
                ", distance=" + distance +
                ", rating=" + rating +
                ", ranking=" + ranking +
                '}';
    }
}
