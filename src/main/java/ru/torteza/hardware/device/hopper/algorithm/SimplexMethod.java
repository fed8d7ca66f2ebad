package ru.torteza.hardware.device.hopper.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

/**
 * Linear program: maximise the paid amount, the sum of nominal*x, subject to that amount <= sum
 * and each x <= its available count. If any value ends fractional, algoritmLittla adds constraint
 * rows.
 */
public class SimplexMethod implements PayoutCalculator {

    private double[][] matrix; //основная симплекс-матрица
    private int count; //текущее количество переменных (номиналов)
    private int rows; //текущее количество строк в основной симплекс-матрице (ограничений + целевая функция + 1)

    public SimplexMethod() {
    }

    @Override
    public Map<Denomination, Integer> calculate(Map<Denomination, Integer> presence, int sum) {
        this.init(presence, sum);
        // Boolean, since isOptimal returns null when no solution exists.
        Boolean fg = this.isOptimal(); //проверяем оптимальность решения
        while (!fg) { //пока не оптимально...
            this.iteration(); //вычисляем следующую итерацию
            fg = this.isOptimal(); //проверяем оптимальность полученного решения
            if (fg == null) { //если решения нет
                // Caller gets null, not an empty map.
                return null;
            }
        }
        if (!this.isInteger()) { //проверка на целочисленность
            this.algoritmLittla(0); //алгоритм "Литтла"
        }
        return this.getResult(presence);
    }

    private void init(Map<Denomination, Integer> presence, int sum) {
        this.count = presence.size(); //считаем количество номиналов
        // Fixed size: at most 147 denominations, since column count+2 is scratch, and 500 rows
        // including added constraint rows. Beyond that, ArrayIndexOutOfBoundsException is thrown.
        this.matrix = new double[500][150]; //основная симплекс-матрица
        // Rows: 0 labels, 1 amount constraint, 2..count+1 count limits, count+2 objective. For
        // example, nominals 10 and 50 with sum 60 give 10a+50b<=60, a<=cnt, b<=cnt.
        this.rows = count + 3; //сохраняем количество строк основной симплекс-матрицы
        for (int i = 0; i < count + 1; i++) { //цикл по количеству переменных
            // Row 0 labels columns and column 0 labels rows, with 0 for slack rows. Pivots swap
            // labels, and getResult reads nominals from column 0.
            this.matrix[0][i] = i; //переносим номера переменных в первую строку матрицы
        }
        int k = 1;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            this.matrix[1][k] = entry.getKey().getNominal(); //заполняем первую строку исходными номиналами
            this.matrix[0][k] = entry.getKey().getNominal(); //заменяем номера переменных в первой строке исходными номиналами
            k++;
        }
        this.matrix[1][k] = sum; //сумма
        k = 2;
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < count + 1; i++) { //цикл по номиналам
                // Matched by nominal, so denominations sharing a nominal are not told apart.
                if (this.matrix[1][i] == entry.getKey().getNominal()) { //если тот же номинал, что и в текущем ограничении
                    this.matrix[k][i] = 1; //пишем 1 в матрицу ограничений на пересечении
                }
            }
            this.matrix[k][count + 1] = entry.getValue();
            k++;
        }
        this.matrix[count + 2] = this.getFunction(); //формирование целевой функции
    }

    private Boolean isOptimal() {
        boolean fg = false; //флаг на найденный отрицательный ответ в последней строке
        for (int i = 1; i < count + 1; i++) { //цикл по номиналам
            if (this.matrix[rows - 1][i] < 0) { //если найдены отрицательные значения в последней строке
                fg = true; //то поднимаем флаг
                for (int j = 1; j < count + 2; j++) { //цикл по количеству переменных
                    if (this.matrix[j][i] > 0) { //если найдены положительные значения в данном столбце
                        return false; //то решение не оптимально
                    }
                }
            }
        }
        // Returns false as soon as any negative column has a positive entry in rows 1..count+1.
        // Returns null when negatives exist but none has one.
        if (fg) { //если найден отрицательный ответ в последней строке, а положительных не найдено
            return null; //то решения не существует
        }
        return true; //решение оптимально
    }

    private void iteration() {
        int col = this.getPermissiveColumn(); //получаем номер допустимого столбца
        int row = this.getPermissiveRownum(col); //получаем номер допустимой строки
        this.methodJordanGauss(row, col); //делаем разрешающий элемент
    }

    private int getPermissiveColumn() {
        double min = 0; //значение минимального элемента
        int col = 0; //номер минимального элемента в строке
        for (int i = 1; i < count + 1; i++) { //цикл по номиналам
            // Most negative objective entry. Returns 0 if none is negative, which calculate avoids
            // by checking optimality first.
            if (this.matrix[rows - 1][i] < min) { //если текущее значение меньше минимального
                min = this.matrix[rows - 1][i]; //то перезаписываем минимальное значение
                col = i; //запоминаем его индекс
            }
        }
        return col;
    }

    private int getPermissiveRownum(int col) {
        double min = 0; //значение минимально элемента
        int row = 0; //номер минимального элемента в строке
        for (int i = 1; i < rows - 1; i++) { //цикл по допустимым строкам
            if (this.matrix[i][col] > 0) { //если найден положительный ответ
                // Column count+2 serves as scratch for the ratio test.
                this.matrix[i][count + 2] = this.matrix[i][count + 1] / this.matrix[i][col]; //записываем в фиктивный столбец резултаты деления кол-ва монет на соотв. номинал в допустимом столбце
            } else {
                this.matrix[i][count + 2] = 0; //в противном случае записываем 0
            }
        }
        min = Integer.MAX_VALUE; //в качестве минимального устанавливаем максимально возможное значение
        for (int i = 1; i < rows - 1; i++) { //цикл по допустимым строкам
            // Only rows with a positive entry in the column take part, so a zero ratio can be picked.
            if ((this.matrix[i][col] > 0) && (this.matrix[i][count + 2] < min)) {  //если найден минимальный
                min = this.matrix[i][count + 2]; //запоминаем
                row = i; //и запоминаем его индекс
            }
        }
        return row;
    }

    private double[] getFunction() {
        double[] func = new double[count + 3];
        for (int i = 2; i < count + 2; i++) { //цикл по количеству переменных
            func[i - 1] = -1 * this.matrix[1][i - 1]; //переносим данные из первой строки матрицы в фиктивную строку-функцию, домноживая на -1
        }
        return func;
    }

    private boolean isInteger() {
        for (int i = 1; i < count + 2; i++) { //цикл по строкам
            // Fractional part after 12-decimal rounding. Negative values give a negative
            // remainder, which is still non-zero.
            double temp = new BigDecimal(this.matrix[i][count + 1] % 1).setScale(12, RoundingMode.HALF_UP).doubleValue();
            if (temp != 0) { //если дробная часть не равна 0
                return false; //то возвращаем результат, что решение нецелочисленное
            }
        }
        return true; //иначе завершаем работу и возвращаем результат, что нашли целочисленный ответ
    }

    private void methodJordanGauss(int row, int col) {
        double elem = this.matrix[0][col]; //запоминаем номер переменной, которую убираем
        this.matrix[0][col] = this.matrix[row][0]; //добавляемый
        this.matrix[row][0] = elem; //убираемый
        elem = this.matrix[row][col]; //запоминаем разрешающий элемент
        // The rectangle rule must run before the pivot row and column are rescaled, as it reads
        // their old values.
        for (int i = 1; i < rows; i++) { //цикл по строкам основной матрицы
            for (int j = 1; j < count + 2; j++) { //цикл по ограничениям и сумме
                if ((i != row) && (j != col)) { //не разрешающая строка и не разрешающий столбец
                    this.matrix[i][j] = this.matrix[i][j] - ((this.matrix[i][col] * this.matrix[row][j]) / elem); //новые значения строк
                }
            }
        }
        // The pivot column is divided by the negated pivot. For example, with pivot 2: row entry 6
        // becomes 3, column entry 4 becomes -2, and the pivot becomes 0.5.
        for (int i = 1; i < count + 3; i++) { //цикл по разрешающей строке
            this.matrix[row][i] /= elem; //новые значения разрешающей строки
        }
        for (int i = 1; i < rows; i++) { //цикл по разрешающему столбцу
            this.matrix[i][col] /= elem * -1.0; //новые значения разрешающего столбца
        }
        this.matrix[row][col] = 1 / elem; //новый разрешающий элемент
        for (int i = 1; i < rows; i++) { //цикл по строкам
            for (int j = 1; j < count + 2; j++) { //цикл по ограничениям и сумме
                // Rounding to 12 decimals removes float noise, so the integrality checks see 3.0,
                // not 2.9999999999999996.
                this.matrix[i][j] = new BigDecimal(this.matrix[i][j]).setScale(12, RoundingMode.HALF_UP).doubleValue();
            }
        }
    }

    private Map<Denomination, Integer> getResult(Map<Denomination, Integer> presence) {
        Map<Denomination, Integer> out = new HashMap();
        for (Map.Entry<Denomination, Integer> entry : presence.entrySet()) {
            for (int i = 1; i < rows; i++) {
                if (this.matrix[i][0] == entry.getKey().getNominal()) {
                    if (this.matrix[i][count + 1] != 0) {
                        // Rounded to 2 decimals, then truncated: 2.999 gives 3, 2.994 gives 2.
                        out.put(entry.getKey(), new BigDecimal(this.matrix[i][count + 1] / 1).setScale(2, RoundingMode.HALF_UP).intValue());
                    }
                }
            }
        }
        return out;
    }

    private void algoritmLittla(int row) {
        // After the first pass, pivot on the given row at its smallest entry among columns
        // 1..count.
        if (row != 0) { //если не первый проход, то выполняем первые два пункта алгоритма
            double min = this.matrix[row][1]; //значение минимального элемента
            int indexcol = 1; //столбец минимального элемента
            for (int i = 2; i < count + 1; i++) {
                if (this.matrix[row][i] < min) {
                    min = this.matrix[row][i]; //запоминаем минимальный элемент
                    indexcol = i; //запоминаем номер столбца
                }
            }
            this.methodJordanGauss(row, indexcol); //выполняем метод Жордана-Гаусса
        }
        double[] addRow = new double[count + 3]; //создаем дополнительную строку под дополнительное ограничение
        int i;
        for (i = 0; (i < rows); i++) { //цикл по количеству строк
            double d = new BigDecimal(this.matrix[i][count + 1] % 1).setScale(12, RoundingMode.HALF_UP).doubleValue();
            // Stops at the first row that has a fractional right-hand side and a non-zero label.
            if (!((d == 0) || (this.matrix[i][0] == 0))) {
                break;
            }
        }
        if (i == rows) { //если все элементы в правом столбце - целые числа
            return; //то завершаем алгоритм
        }
        //иначе - берем деление правого столбца с лишней цифрой в виде целого числа
        int edge = (int) this.matrix[i][count + 1];
        if (edge != 0) { //если оно не равно нулю
            //переносим строки вниз
            this.matrix[rows] = this.matrix[rows - 1];
            //переносим строки вниз
            this.matrix[rows - 1] = this.matrix[rows - 2];

            //цикл по переменным строки
            for (int j = 1; j < count + 1; j++) {
                addRow[j] = -1.0 * this.matrix[i][j]; //записываем данные строки в дополнительную строку, домножая на -1!
            }
            //записываем дополнительный элемент
            addRow[count + 1] = edge - this.matrix[i][count + 1];
            //записываем новое ограничение
            this.matrix[rows - 1] = addRow;
            //увеличиваем количество строк с ограничениями
            rows++;
            //запускаем данный алгоритм с новой строки
            this.algoritmLittla(rows - 2);
        } else { //если оно равно нулю, то 
            //умножаем значения строки на -1
            for (int j = 1; j < count + 2; j++) {
                // For a value in (-1,1), the row is negated in place and becomes the next pivot
                // row.
                this.matrix[i][j] = -1.0 * this.matrix[i][j];
            }
            //запускаем данный алгоритм с новой строки
            this.algoritmLittla(i);
        }
    }


}
