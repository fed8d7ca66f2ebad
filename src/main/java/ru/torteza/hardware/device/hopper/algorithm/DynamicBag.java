package ru.torteza.hardware.device.hopper.algorithm;

import java.util.HashMap;
import java.util.Map;

/**
 * Bounded knapsack over coin counts, with capacity and weights measured in units of the greatest
 * common divisor of the nominals.
 */
public class DynamicBag implements PayoutCalculator {

    private int[][] matrix; //двумерный массив для решения подбора монет (алгоритм динамицического программирования - "задача о рюкзаке")
    private int[] weight; //массив весов монет
    private int[] ans; //массив результирующих номиналов
    private int[] cost; //массив стоимостей каждого типа монет
    private int[] count; //массив количеств каждого типа монет
    private int rows; //количество требуемых типов монет
    private int cols; //это сумма/минимальный номинал (для определения размерности массива matrix)
    int minNom; //наибольший общий делитель номиналов (шаг веса)


    @Override
    public Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum) {
        // When the stock totals at most sum, the presence map itself is returned, not a copy.
        if (!this.init(presence, sum)) {
            return presence;
        }
        this.fillAns();
        this.findAnsRec(rows - 1, cols - 1);
        return this.getResult(presence);
    }

    private void fillAns() {
        for (int i = 1; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                matrix[i][j] = matrix[i - 1][j];
                // k never exceeds j / weight, so the column index stays non-negative.
                for (int k = this.min(count[i], (j / weight[i])); k > 0; k--) {
                    matrix[i][j] = this.max(matrix[i][j], matrix[i - 1][j - k * weight[i]] + cost[i] * k);
                }
            }
        }
    }

    private void findAnsRec(int k, int s) {
        if (matrix[k][s] == 0) {
            return;
        }
        if (matrix[k - 1][s] == matrix[k][s]) {
            this.findAnsRec(k - 1, s);
        } else {
            int i = 0;
            // Finds the count i of type k whose value explains the jump from row k-1.
            while ((matrix[k][s] - matrix[k - 1][s - i * weight[k]]) != cost[k] * i) {
                i++;
            }
            this.findAnsRec(k - 1, s - i * weight[k]);
            ans[k] = i;
        }
    }

    private int min(int a, int b) {
        return (a < b) ? a : b;
    }

    private int max(int a, int b) {
        return (a > b) ? a : b;
    }

    private int gcd(int a, int b) {
        return (b == 0) ? a : this.gcd(b, a % b);
    }

    private boolean init(Map<Denomination, Integer> presence, int sum) {
        // Row and index 0 stay zero as the base case. Types use indices 1..size.
        this.rows = presence.size() + 1;
        this.minNom = 0;
        //найти наибольший общий делитель номиналов в массиве
        int limit = 0;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            this.minNom = this.gcd(this.minNom, entry.getKey().getNominal());
            limit += entry.getKey().getNominal() * entry.getValue();
        }
        //если сумма кассет меньше-равно запрашиваемой суммы - то возвращаем исходную мапу
        if (limit <= sum) {
            return false;
        }
        // Capacity counted in minNom steps, e.g. sum 60 with minNom 10 gives columns 0..6.
        this.cols = sum / minNom + 1;
        //инициализируем массив для алгоритма "динамического рюкзака"
        this.matrix = new int[rows][cols];
        this.ans = new int[rows];
        this.cost = new int[rows];
        this.count = new int[rows];
        this.weight = new int[rows];
        //опеределяем массив цен и весов
        int temp = 1;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            //определить количества и вес
            count[temp] = entry.getValue();
            // Every nominal is a multiple of minNom, so the division is exact.
            weight[temp] = entry.getKey().getNominal() / minNom;
            // Each coin is worth its weight, so the bag fills as close to the sum as it can. For
            // example, a coin of 10 with minNom 10 is worth 1.
            cost[temp] = weight[temp];
            temp++;
        }
        return true;
    }

    private Map<Denomination, Integer> getResult(Map<Denomination, Integer> presence) {
        Map<Denomination, Integer> out = new HashMap();
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < rows; i++) {
                // Matched back by nominal. Zero counts are left out of the result.
                if (((weight[i] * minNom) == entry.getKey().getNominal()) && (ans[i] != 0)) {
                    out.put(entry.getKey(), ans[i]);
                }
            }
        }
        return out;
    }


}
