/*
 * Models a car's speed as an integer that user-set weights adjust in three ways: accelerating
 * along a piecewise speed-dependent curve, braking by a weight-scaled step, and engine braking in
 * proportion to its weight. Each action truncates its result back into the int speed, and both
 * braking actions stop at zero.
 */
package jp.tordenor.mapsgrandprix;

public class CarPerformance {
    /** スピード．0からスタート． */
    private int velocity;

    /** アクセルの制御．ユーザの好みなので．．．．歴史⇒台数 負荷加速⇒早い*/
    private int weightAccel;

    /** ブレーキの制御．ユーザの好みなので．．．．歴史⇒台数 負荷減速⇒減速力低下*/
    private int weightBrake;

    /** ハンドリングの制御．ユーザの好みなので．．．．歴史＝．．．． 負荷旋回⇒遅い*/
    private int weightSteering;

    /** エンブレ．ユーザの好みなので．．．． 頻繁に短い間隔で使うと効くんですよね*/
    private int weightEngineBrake;

    /** 重力加速度[m/s^2]*/
    final double GRAVITY = 9.8;

    public CarPerformance() {
    }

    /**
     * 車速を上げる．速度による力学モデルとパラメータによる補正
     */
    public void velocityUp() {
        // The weight enters through integer division, so weightAccel 0 gives a factor of 300 and 2
        // gives 100; at speed 100 with weight 0 the curve gives 12, so dv = 12 × 3.6 × 0.001 × 300
        // = 12.96.
        double dv = calcAcceleration(velocity) * 3.6 * 0.001 * (300 / (weightAccel + 1));
        // The compound add narrows to int, so 100 plus 12.96 stores 112.
        if (dv < 1) velocity ++;    // 低速時丸めでスピードアップにならないときの補正
        else velocity += dv;
    }

    /**
     * 車速を下げる．パラメータによる補正
     */
    public void velocityDown() {
        // With weightBrake 0 the step is about 10.58, taking 100 to 89; from weightBrake 10 upward
        // the factor is 27 or less, so dv drops below 1.
        double dv = 30 * 0.001176 * (300 / (weightBrake + 1));
        if (dv < 1) velocity -- ;   //  低速時丸めでスピードダウンにならないときの補正
        else velocity -= dv;
        if (velocity < 0) velocity = 0;
    }

    /**
     * エンブレ
     */
    public void engineBrake() {
        // Each call subtracts weightEngineBrake × 1.764, so weight 10 takes 100 to 82.
        velocity = (int)(velocity - weightEngineBrake * 0.1 * GRAVITY * 3.6 * 500 * 0.001);
        if (velocity < 0) velocity = 0;
    }

    /**
     * 車速加速度の負荷計算．一応経験的にゲイン補正
     *
     * @param v 現在の車速
     * @return 加速度
     */
    public static double calcAcceleration(int v) {
        double a;
        if (v < 30) { // 13->23
            a = v * 0.233;
        }
        else if (v < 70) { // 75
            a = v * 0.05 + 5.5;
        }
        else if (v < 200) { // 180
            a = v * 0.1 + 2;
        }
        else if (v < 300) { // 280
            a = v * -0.22 + 66;
        }
        else {
            a = 0;
        }

        return a;
    }

    public int getVelocity() {
        return velocity;
    }
    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }
    public int getWeightAccel() {
        return weightAccel;
    }
    public void setWeightAccel(int prefAccel) {
        this.weightAccel = prefAccel;
    }
    public int getWeightBrake() {
        return weightBrake;
    }
    public void setWeightBrake(int prefBrake) {
        this.weightBrake = prefBrake;
    }
    public int getWeightSteering() {
        return weightSteering;
    }
    public void setWeightSteering(int prefSteering) {
        this.weightSteering = prefSteering;
    }
    public int getWeightEngineBrake() {
        return weightEngineBrake;
    }
    public void setWeightEngineBrake(int prefEngineBrake) {
        this.weightEngineBrake = prefEngineBrake;
    }

}
